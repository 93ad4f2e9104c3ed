/*
 * Static helpers for store links, a first-run shortcut prompt, the promo notification schedule, a
 * signing check, and launching other installed apps. Every method depends on mContext, so
 * setContext must run first. The shortcut and warning dialogs, getUrlInfo and getIntent() calls
 * cast mContext to Activity, so those need an Activity context. The promo schedule that
 * addLocalNotification writes to promo.txt is read back by PromoBroadcastReceiver each time the
 * alarm from registerLocalNotification fires.
 */
package com.belretor.VeeCommon;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Parcelable;
import android.util.Log;

import com.cis.supercat.AppActivity;
import com.cis.supercat.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VeeCommon {
	
	/**
	 * This context is shared by every method and stays null until setContext is called.
	 */
	static Context mContext = null;
	public static void setContext(Context context) {
		mContext = context;
	}
	/**
	 * Returns an empty string if the package lookup fails.
	 */
	public static String GetBundleVersion(){
		String str = "";
		try {
		    PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
		    str = packageInfo.versionName;
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return str;
	}
	
	public static void openURL(String str)
	{
		Uri uri = Uri.parse(str);
		// The Uri is parsed first, but no activity starts for an empty string. A null string
		// throws at this check.
		if(!str.isEmpty())
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			mContext.startActivity(intent);
		}
	};
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK is required when ctx is not an Activity, for example an application
	 * context.
	 */
	public static void start(Context ctx, String str){
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(str));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}
	
	/**
	 * Builds a market link to the caller's own package. rateUs uses it only to probe whether a
	 * store app is present.
	 */
	public static Intent getIntent(Context ctx)
	{
		String pkgName = ctx.getPackageName();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName));
		return intent;
	}
	
	/**
	 * Returns true when at least one installed activity can handle the intent.
	 */
	public static boolean judge(Context ctx, Intent intent)
	{
		PackageManager packageManager = ctx.getPackageManager();
        List<ResolveInfo> infos = packageManager.queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);
        if(infos != null && infos.size() > 0)
        {
        	return true;
        }
        else 
        {
        	return false;
        }
	}
	
	/**
	 * An empty pkgName falls back to this app's own package, so rateUs("") rates the app itself.
	 */
	public static void rateUs(String pkgName)
	{
		if(pkgName.isEmpty())
		{
			pkgName = mContext.getPackageName();
		}
		Intent intent = getIntent(mContext);
		String strUri = "";
	    if(!judge(mContext, intent))
	    {
	    	strUri = "https://play.google.com/store/apps/details?id=" + pkgName;
	    }
	    else 
	    {
	    	strUri = "market://details?id=" + pkgName;
	    }
	    Intent goMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(strUri));
	    mContext.startActivity(goMarket);
	}
	
	public static void addShortCutIcon() {
		// The prompt appears only on the first call after install. The flag is cleared before the
		// dialog shows, so declining or killing the app never brings the prompt back.
		SharedPreferences preferences = mContext.getSharedPreferences("FirstStartSign", Context.MODE_PRIVATE);
		boolean first = preferences.getBoolean("FIRST", true); 
		if(first)
		{
			preferences.edit().putBoolean("FIRST", false).commit();
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle(R.string.safe_shortcut);
					builder.setMessage(R.string.safe_shortcut_desc);
					builder.setPositiveButton(R.string.safe_shortcut_btn_text_yes, new DialogInterface.OnClickListener() {				
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent shortcutIntent = new Intent(mContext,
									AppActivity.class);
							shortcutIntent
									.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							shortcutIntent
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							Intent installIntent = new Intent();
							installIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
									shortcutIntent);
							// Asks the launcher not to add a second icon when one already exists.
							installIntent.putExtra("duplicate", false);
							installIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
									mContext.getString(R.string.app_name));
							Parcelable iconResource = Intent.ShortcutIconResource
									.fromContext(mContext,
											R.drawable.icon);
							installIntent.putExtra(
									Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
									iconResource);
							installIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
							mContext.sendBroadcast(installIntent);
							dialog.dismiss();
						}
					});
					builder.setNegativeButton(R.string.safe_shortcut_btn_text_no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					// Non-cancelable, so the user has to pick one of the two buttons.
					builder.setCancelable(false);
					builder.show();
				}
			});
		}
	}
	
	/**
	 * Wakes PromoBroadcastReceiver every fifteen minutes to post the promo that is due.
	 */
	public static void registerLocalNotification()
	{
		Intent intent = new Intent(mContext, PromoBroadcastReceiver.class);
		// Request code 0 and flags 0 return an equal PendingIntent on each call, so calling this
		// again replaces the earlier repeating alarm instead of adding another. RTC fires the
		// first broadcast immediately and does not wake a sleeping device.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(),
				AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
	}
	/**
	 * Expects "tag", "closetime", and four numbered keys for each promo, starting at 1: fireDate1,
	 * ticker1, title1, content1, and so on.
	 */
	public static void addLocalNotification(Hashtable<String, String> notificationInfo)
	{
		JSONObject newPromo = new JSONObject();
		JSONArray promoArray = new JSONArray();
		
		String tag = notificationInfo.get("tag");
		String closeTime = notificationInfo.get("closetime");
		// The count comes from the map size. With 14 entries, (14 - 2) / 4 = 3 promos. Extra keys
		// inflate the count, and a leftover remainder is dropped.
		int promoCount = ( notificationInfo.size() - 2 ) / 4;
		try 
		{
			for (int i = 1; i <= promoCount; i++)
			{
				JSONObject promoInfo = new JSONObject();
				// Values are stored as strings. The receiver parses fireDate with Long.parseLong,
				// so it must be a whole number of milliseconds.
				promoInfo.put("fireDate", notificationInfo.get("fireDate" + i));
				promoInfo.put("ticker", notificationInfo.get("ticker" + i));
				promoInfo.put("title", notificationInfo.get("title" + i));
				promoInfo.put("content", notificationInfo.get("content" + i));
				promoArray.put(promoInfo);
			}
				
			// The tag is the 0-based index the receiver checks first, and closetime is added to
			// each fireDate.
			newPromo.put("tag", tag);
			newPromo.put("closetime", closeTime);
			newPromo.put("promoInfo", promoArray);
				
			}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		// This write still runs if building the JSON threw part-way, and it stores whatever
		// newPromo holds at that point.
		String fileName = mContext.getFilesDir().toString() + File.separator + "promo.txt";
		File promo = new File( fileName );
		// Deleting and recreating the file replaces the whole schedule, including the tag the
		// receiver had advanced.
		if ( promo.exists() )
		{
			promo.delete();
		}
		new File( promo.getParent() ).mkdirs();
		try 
		{
			promo.createNewFile();
			FileOutputStream fileOutputStream = new FileOutputStream(promo);
			byte []buffer = newPromo.toString().getBytes() ;
			fileOutputStream.write( buffer );
			fileOutputStream.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}						
	}
	
	public static void removeNotificationByKey(String key)
	{
		NotificationManager notificationManager = (NotificationManager) 
        		mContext.getSystemService(Context.NOTIFICATION_SERVICE); 
		// The key must parse as an int, or this throws. The receiver posts with id 1, so "1"
		// cancels the promo notification.
		notificationManager.cancel(Integer.parseInt(key));
	}
	
	public static void removeAllNotifications()
	{
		NotificationManager notificationManager = (NotificationManager) 
        		mContext.getSystemService(Context.NOTIFICATION_SERVICE); 
		notificationManager.cancelAll();
	}
	
	/**
	 * Declared native, so its library must be loaded before getUrlInfo can call it.
	 */
	private static native void configWithUrlData(String urlData);
	
	
	public static void getUrlInfo()
	{
		try
		{
			Intent intent = ((Activity)mContext).getIntent();
			// Only VIEW launches are examined. If the link has no "data" parameter,
			// getQueryParameter returns null, and the resulting exception is caught and printed
			// below.
			if (Intent.ACTION_VIEW.equals(intent.getAction()))
			{
			    Uri data = intent.getData();
			    String urlData = data.getQueryParameter("data");
			    if( !urlData.isEmpty() )
			    	configWithUrlData(urlData);
			} 
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Joins the char strings of every signing certificate in order and compares the result with
	 * the expected value. On a mismatch, checkPackage("") is called, which always shows the
	 * warning because no package name is empty.
	 */
	public static void checkSignature(String signature)
	{
		PackageManager pm = mContext.getPackageManager();
		try 
		{
			PackageInfo packageInfo = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] signs = packageInfo.signatures;
			StringBuilder signBuilder = new StringBuilder();
			for( int i = 0; i < signs.length; i++)
			{
				Signature sign = signs[i];
				signBuilder.append(sign.toCharsString());
			}
			
			String resultSign = signBuilder.toString();
			Log.d( "Signature", "-----------------------------------------------------------------------------" );
			Log.d( "", resultSign );
			Log.d( "Signature", "-----------------------------------------------------------------------------" );
			
			if (!resultSign.equals(signature))
			{
				checkPackage("");
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	public static void checkPackage(String pkgName)
	{
		// Shows a warning the user cannot dismiss whenever the running package name differs from
		// pkgName. Its only button opens the store page and then exits the process.
		if( !mContext.getPackageName().equals(pkgName) )
		{
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle(R.string.safe_warning);
					builder.setMessage(R.string.safe_warning_desc);
					builder.setPositiveButton(R.string.safe_warning_btn_text, new DialogInterface.OnClickListener() {				
						@Override
						public void onClick(DialogInterface dialog, int which) {
							rateUs("");
							// The exit runs right after startActivity is called for the store
							// page.
							System.exit(0);
						}
					});
					builder.setCancelable(false);
					builder.show();
				}
			});
		}
	}
	public static boolean checkIsInstalled(String packageName) 
	{
		// The name match ignores case and stops at the first hit.
		List<PackageInfo> packages = mContext.getPackageManager().getInstalledPackages(0);
		boolean isInstalled = false;
		for(int i = 0; i < packages.size(); i++)
		{
			PackageInfo info = packages.get(i);
			String name = info.packageName;
			if(name.equalsIgnoreCase(packageName)) 
			{
			    isInstalled = true;
			    break;
			}
			
		}
		return isInstalled;
	}
	
	/**
	 * Returns false, launching nothing, when the package is not installed or has no launch
	 * intent under the given name.
	 */
	public static boolean launchApp(String packageName)
	{
		boolean result = false;
		if(checkIsInstalled(packageName)) 
		{
			PackageManager packageManager = mContext.getPackageManager();
			// This lookup uses the exact name. A name that differs only in case passes
			// checkIsInstalled but can yield a null intent, in which case the method returns
			// false.
			Intent intent = packageManager.getLaunchIntentForPackage(packageName);
			if (intent != null) {
				mContext.startActivity(intent);
				result = true;
			}
		}
		return result;
	}
}
