/*
 * Shows an upgrade reminder whose dismiss button counts down. The countdown length comes from the
 * "time" extra and ticks once a second, relabelling the dismiss button and enabling it when
 * finished, while Back is swallowed. Both buttons reset the "upload_count" preference to 0. One
 * opens a store search and leaves this screen in place; the other returns RESULT_OK and closes.
 */
package com.zalsara.speedyuploaderlite;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class Reminder extends Activity {
	
	private Button btnBuyNow;
	private Button btnBuyLater;
	private TextView text_html;
	private long mCountDown = 0;
	
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Core.onActivityCreateSetTheme(this);
        setContentView(R.layout.dialog_home_reminder);
        
        
        btnBuyNow = (Button) findViewById(R.id.button_buy_now);
        btnBuyLater = (Button) findViewById(R.id.button_buy_later);
		text_html = (TextView) findViewById(R.id.text_html);
		
		// Falls back to 7000 ms when the extra is absent.
		mCountDown = getIntent().getExtras().getLong("time", 7000L);
		
		btnBuyNow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences settings = getSharedPreferences("Speedy Uploader Lite", 0);
			    SharedPreferences.Editor editor = settings.edit();
			    // commit writes synchronously, so the reset is stored before the store search
			    // opens.
			    editor.putInt("upload_count", 0);
		    	editor.commit();
		    	
			    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.zalsara.speedyuploader"));
			    // With NO_HISTORY the store activity is dropped from the back stack once the user
			    // leaves it.
			    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		        startActivity(i);
			}
		});
		
		btnBuyLater.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences settings = getSharedPreferences("Speedy Uploader Lite", 0); 
			    SharedPreferences.Editor editor = settings.edit();
			    editor.putInt("upload_count", 0);
		    	editor.commit();
		    	// RESULT_OK tells the caller the reminder was dismissed through this button.
		    	setResult(RESULT_OK);
		    	finish();
			}
		});

        text_html.setText(Html.fromHtml(Utils.readRawTextFile(this, R.raw.reminder)));
        
        new myTimer(mCountDown, 1000).start();
	}
	
	private class myTimer extends CountDownTimer {
		public myTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
    	public void onFinish() {
			btnBuyLater.setText("Maybe Later");
			btnBuyLater.setEnabled(true);
        }

		@Override
        public void onTick(long millisUntilFinished) {
        	// Integer division truncates: 6400 ms left shows "Maybe Later (6)".
        	btnBuyLater.setText("Maybe Later (" + millisUntilFinished/1000 + ")");
        }
    }
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		// Consuming Back means the screen can only be left through its buttons; other keys get
    		// default handling.
    		return true;
    	}
		return super.onKeyDown(keyCode, event);
	}

}
