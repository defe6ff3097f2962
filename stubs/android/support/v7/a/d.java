/*
 * Stand-in for the support library's activity base class, which reaches this project only under
 * its obfuscated name android.support.v7.a.d; no served package holds it. A plain Activity that
 * adds nothing.
 */
package android.support.v7.a;

import android.app.Activity;

public class d extends Activity {
}
