/*
 * Shows a help screen whose HTML body is read from a raw resource; the resource id arrives as the
 * "res_id" int extra, and the close button simply finishes the activity.
 */
package com.zalsara.speedyuploaderlite;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class Help extends Activity {
	
	private TextView text_html;
	private Button btnClose;
	
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Core.onActivityCreateSetTheme(this);
        // This requests a 32-bit window surface with dithering before the layout is set.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        
        setContentView(R.layout.dialog_help);
        
        btnClose = (Button) findViewById(R.id.button_close_help);
        text_html = (TextView) findViewById(R.id.text_html);

        Bundle extras = getIntent().getExtras();
        // getInt returns 0 when the key is absent.
        int res_id = extras.getInt("res_id");
        
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	finish();
            }
        });
        
        // Html.fromHtml turns the markup into styled text and supports only a limited set of tags.
        text_html.setText(Html.fromHtml(Utils.readRawTextFile(this, res_id)));
	}
}
