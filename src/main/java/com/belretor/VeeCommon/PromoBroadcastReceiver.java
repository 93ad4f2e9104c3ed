/*
 * Posts scheduled promotional notifications from a JSON schedule kept in app-private storage. Each
 * broadcast reads promo.txt, takes the entry at the index stored under "tag", and once that
 * entry's fireDate plus "closetime" lies in the past, advances the tag by one, rewrites the file,
 * and then shows that entry as a notification. Read and JSON failures are printed, and the
 * broadcast ends without a new notification.
 */
package com.belretor.VeeCommon;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.cis.supercat.AppActivity;
import com.cis.supercat.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoBroadcastReceiver extends BroadcastReceiver
{

	public PromoBroadcastReceiver() 
	{
	}

	@Override
	public void onReceive( Context context, Intent intent ) 
	{
		// This is the same path that VeeCommon.addLocalNotification writes, so both sides must
		// keep it in step.
		String fileName = context.getFilesDir().toString() + File.separator + "promo.txt";
		File file = new File(fileName);
		if(file.exists())
		{
			try {
				FileInputStream fileInputStream = new FileInputStream(file);
				InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				StringBuilder stringBuilder = new StringBuilder();		
				String receiveString = "";
				// readLine drops line breaks, so the lines are joined with no separator; this is
				// harmless because the writer stores the JSON on a single line.
				while ((receiveString = bufferedReader.readLine()) != null) 
				{
					stringBuilder.append(receiveString);
				}
				bufferedReader.close();
				inputStreamReader.close();
				JSONObject jsonObject = new JSONObject( stringBuilder.toString() );
				JSONArray jsonArray = jsonObject.getJSONArray("promoInfo");
				String tag = jsonObject.getString("tag");
				String closeTime = jsonObject.getString("closetime");
				// The tag is a 0-based index into promoInfo. With 3 entries, tag "3" fails this
				// check, so once every entry has been shown, each later broadcast does nothing.
				if(Integer.parseInt(tag) >= 0 && Integer.parseInt(tag) < jsonArray.length())
				{
					JSONObject promoInfo = jsonArray.getJSONObject(Integer.parseInt(tag));
					long fireDate = Long.parseLong(promoInfo.getString("fireDate"));
					
					// Both values are in milliseconds. With fireDate 1000 and closetime 500, the
					// entry fires on the first broadcast after the clock passes 1500.
					if(fireDate + Long.parseLong(closeTime) < System.currentTimeMillis())
					{
						// The tag is advanced before the file is rewritten, so the next alarm
						// moves on to the following entry instead of posting this one again. It
						// stays a string, matching how addLocalNotification stores it.
						jsonObject.put("tag", String.valueOf(Integer.parseInt(tag) + 1));
						File promo = new File( fileName );
						if ( promo.exists() )
						{
							promo.delete();
						}
						new File( promo.getParent() ).mkdirs();
						try 
						{
							promo.createNewFile();
							FileOutputStream fileOutputStream = new FileOutputStream(promo);
							byte []buffer = jsonObject.toString().getBytes() ;
							fileOutputStream.write( buffer );
							fileOutputStream.close();
						} 
						catch (IOException e){
							e.printStackTrace();
						}		
						
						// This runs after the rewrite attempt whether or not that attempt threw.
						createNotification(promoInfo, context);
					}  
				} 
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}					
		}
	}
	
	/**
	 * Reads "title" and "content" from the entry and posts a notification that opens AppActivity
	 * when tapped; a missing key ends the method with nothing posted. The fixed id 1 means each
	 * promo replaces the one before it.
	 */
	private void createNotification(JSONObject notificationInfo, Context ctx)
	{
		//取得NotificationManager对象  
        NotificationManager notificationManager = (NotificationManager) 
        		ctx.getSystemService(Context.NOTIFICATION_SERVICE);  
           
        try
        {
        	//创建一个Intent，当点击Notification后，启动AppActivity
	        Intent appIntent = new Intent(ctx,AppActivity.class);  
	           
	        //PendingIntent：当某个符合condition（状态）时执行指定的intent  
	        PendingIntent contentIntent = 
	            PendingIntent.getActivity(ctx, 0, appIntent, 0);  
	        
	        String title = notificationInfo.getString("title");
	        String content = notificationInfo.getString("content");
	        // At API level Honeycomb or below, no notification is built or posted.
	        if( Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB )
	        {
	        	Notification notification = new Notification.Builder(ctx)
	            .setTicker(ctx.getResources().getString(R.string.app_name))
	            .setContentTitle(title)
	            .setContentText(content)
	            .setContentIntent(contentIntent)
	            .setSmallIcon(R.drawable.icon).getNotification();
	            
	        	// Plain assignment replaces any flags the builder set, leaving only auto-cancel.
	        	notification.flags = Notification.FLAG_AUTO_CANCEL;//点击后自动消失
	        	notification.defaults = Notification.DEFAULT_ALL;//全部默认提醒    
	            
	            //用来标记Notification，再次收到时更新这些Notification
	        	notificationManager.notify(1, notification);
	        }
        }
        catch (JSONException e) 
        {  
        	e.printStackTrace();  
        }  
	}
}
