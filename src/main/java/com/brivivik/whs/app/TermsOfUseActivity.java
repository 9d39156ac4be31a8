package com.brivivik.whs.app;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.brivivik.whs.R;

/**
 * Displays Terms of Use in a web view.  If an URL is given to us
 * then that URL is loaded, otherwise the default EULA.html page is displayed
 *
 */
public class TermsOfUseActivity extends BaseActivity
{
    private WebView _webView;
    private Button _acceptButton;
    public static final String EXTRA_KEY_EULA_PATH = "EULA_PATH";
    private static final String TAG = TermsOfUseActivity.class.getSimpleName();
    /**
     * Served from the APK's res/raw folder through the android_res file scheme.
     */
    private static final String DEFAULT_EULA = "file:///android_res/raw/eula.html";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Default to eula.html coming with APK, if TOU URL provided, replace default
        String url = DEFAULT_EULA;
        Bundle extras = getIntent().getExtras();
        // The default page is replaced only when the extra key is present.
        if (extras != null && extras.containsKey(EXTRA_KEY_EULA_PATH))
            url = extras.getString(EXTRA_KEY_EULA_PATH);

        // Hidden before the content view is set, so no action bar is shown.
        getActionBar().hide();
        setContentView(R.layout.activity_terms_of_use);

        _webView = (WebView)findViewById(R.id.terms_of_use);

        // Load the terms of use
        try
        {
        	// A load failure is only logged. The screen and accept button still appear.
        	Log.d(TAG, "TermsOfUse url=" + url);
            _webView.loadUrl(url);
        }
        catch(Exception ex)
        {
            Log.e(TAG, "failed to load terms of use", ex);
        }

        // Close the screen when the accept button is pressed
        _acceptButton = (Button) findViewById(R.id.terms_accept);
        _acceptButton.setTextColor(BaseApplication.getBrandColor());
        _acceptButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Accepting only closes the screen. Nothing is recorded here.
                finish();
            }
        });

        // Set title to brand color
        TextView title = (TextView)findViewById(R.id.tv_terms_of_use_title);
        title.setTextColor(BaseApplication.getBrandColor());
    }
}
