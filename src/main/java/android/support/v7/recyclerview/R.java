package android.support.v7.recyclerview;

public final class R
{
  public static final class styleable
  {
    /**
     * Each index constant below selects a slot in this array, so the array order and the constants
     * must change together.
     */
    public static final int[] RecyclerView = { 16842948, 2130772137, 2130772138, 2130772139, 2130772140 };
    
    public static final int RecyclerView_android_orientation = 0;
    public static final int RecyclerView_layoutManager = 1;
    public static final int RecyclerView_reverseLayout = 3;
    public static final int RecyclerView_spanCount = 2;
    public static final int RecyclerView_stackFromEnd = 4;
  }
}
