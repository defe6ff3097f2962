package com.sytero.headsetaudio;

import android.content.Context;
import android.text.Html;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

public class AppLog {


	private static AppLog instance = null;

	private static File logDir = null;
	private static SimpleDateFormat dateFormat;

	public static HashSet<String> selectedApps = null;

	public static AppLog getInstance() {
		if (instance == null) {
			instance = new AppLog();
		}
		return instance;
	}

	public static HashSet<String> loadSelectedApps(Context context,
			String invoker) {
		if (selectedApps == null) {
			selectedApps = readSelectedApps(context);
			if (selectedApps == null) {
				writeDebugLog("NotificationList", "Not found selected apps loading def");
				selectedApps = new HashSet<String>();
				selectedApps.add("Facebook");
				selectedApps.add("Email");
				selectedApps.add("Twitter");
				selectedApps.add("Gmail");
				selectedApps.add("Hangouts");
				selectedApps.add("WhatsApp");
				selectedApps.add("WeChat");
				selectedApps.add("Messaging");
				saveSelectedApps(context, selectedApps);
			} else {
				Iterator<String> iterator = selectedApps.iterator();
				writeDebugLog("NotificationList",invoker+"->Reading Notificaion enabled apps");
				while (iterator.hasNext()) {
					writeDebugLog("NotificationList","Notification Enabled app->"+ iterator.next());
				}

			}

		}
		return selectedApps;
	}

	public static void init(Context pContext) {
		logDir = pContext.getExternalFilesDir(null);
		dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	}

	static void saveSelectedApps(Context context, HashSet<String> apps) {
		try {
			FileOutputStream fileOutputStream;
			BufferedWriter bufferwriter;
			fileOutputStream = context.openFileOutput("Applist.txt", Context.MODE_PRIVATE);
			bufferwriter = new BufferedWriter(
					new OutputStreamWriter(fileOutputStream));

			Iterator<String> iterator = apps.iterator();
			while (iterator.hasNext()) {
				bufferwriter.write(iterator.next());
				bufferwriter.newLine();
			}

			bufferwriter.close();
			fileOutputStream.close();

		} catch (Exception e) {
		}
	}
	
	
	public static void logException(String TAG,   Exception e) {
		if (logDir == null) {return; };

		try {
			File file = new File(logDir,"Exception.log");
			String message;

			StringBuilder sb = new StringBuilder();
			Date reportDate = new Date();

			sb.append("----------Exception Handler collected Report--------------------------\r\n");
			sb.append("Error Report collected on : ").append(reportDate.toString()).append('\n').append('\n');
			sb.append("Informations :").append('\n');
			sb.append('\n').append('\n');
			sb.append("Stack:\n");
			final StringWriter result = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(result);
			e.printStackTrace(printWriter);
			sb.append(result.toString());

			printWriter.close();

			sb.append('\n');
			sb.append("**** End of current Report ***");
			message = sb.toString();
			Date now = new Date();
			System.out.println(dateFormat.format(now));
			FileWriter filewriter = new FileWriter(file.getAbsoluteFile(),true);
			BufferedWriter bufferedWriter = new BufferedWriter(filewriter);

			bufferedWriter.write(dateFormat.format(now)+" : "+TAG+" : "+message);
			bufferedWriter.close();
		} catch (IOException e1) {
			e1.printStackTrace();

		}
	}
	
	
	public static void writeLog(String TAG, String message) {

        if ( DebugConfig.loggingEnabled ) {
        	 if (logDir != null ) {
				 try {
					 File file = new File(logDir, "Log.log");
					 Date now = new Date();
					 System.out.println(dateFormat.format(now));
					 FileWriter filewriter = new FileWriter(file.getAbsoluteFile(), true);
					 BufferedWriter bufferedWriter = new BufferedWriter(filewriter);
					 bufferedWriter.write(dateFormat.format(now) + ">>>" + TAG + ">>>" + message + "\r\n");
					 bufferedWriter.close();
				 } catch (IOException e1) {
					 e1.printStackTrace();
				 }
        	 }
        }
	}
	
	private String normalizeUtf8(String message) {
		Charset utf8charset = Charset.forName("UTF-8");
		CharsetEncoder encoder = utf8charset.newEncoder();
		byte[] input=message.getBytes();

		CharsetDecoder decoder = utf8charset.newDecoder();

		CharBuffer uCharBuffer=null;
		try {
			uCharBuffer = decoder.decode(ByteBuffer.wrap(input));
			ByteBuffer outputBytes ;
			outputBytes = encoder.encode(CharBuffer.wrap(uCharBuffer));
			uCharBuffer= decoder.decode(outputBytes);
			message = uCharBuffer.toString();
		} catch (CharacterCodingException e) {

			e.printStackTrace();
		}

		return message.trim();
	}
	
	static HashSet<String> readSelectedApps(Context context) {

		try {
			FileInputStream fileIS = context.openFileInput("Applist.txt");
			BufferedReader buf = new BufferedReader(new InputStreamReader(fileIS));
			String readString;
			HashSet<String> list = new HashSet<String>();

			while ((readString = buf.readLine()) != null) {
				list.add(readString);
			}
			buf.close();
			fileIS.close();
			return list;
		} catch (Exception e) {
			return null;
		}
	}

	public static void writeDebugLog(String TAG, String message) {

		if ( DebugConfig.loggingEnabled ) {
			if (logDir != null) {
				try {

					File file = new File(logDir, "Log2.log");
					Date now = new Date();
					System.out.println(dateFormat.format(now));
					FileWriter filewriter = new FileWriter(file.getAbsoluteFile(), true);
					BufferedWriter bufferedWriter = new BufferedWriter(filewriter);
					bufferedWriter.write(dateFormat.format(now) + " : " + message + " : " +TAG + "\r\n");
					bufferedWriter.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	public static void logNoOp(String TAG, String message) {
	}


	public String toPlainText(String text) {
		 String rval = "";

		 try {
			 rval = normalizeUtf8(text);
			 rval = Html.fromHtml(rval).toString();

			 rval = rval.replaceAll("[^\\u0000-\\uFFFF]", "");
			 rval = rval.replaceAll("[^\\x00-\\x7F]", "");
			 rval = rval.replace("%EF%BF%BC", "");
			 rval = rval.replaceAll("[^\\p{ASCII}\\r\\n]", " ");
		 } catch (Exception e) {
		 }
		 return  rval;
	}

	


}
