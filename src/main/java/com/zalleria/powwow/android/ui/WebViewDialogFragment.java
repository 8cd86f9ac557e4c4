/*
 * Full-screen dialog that shows a web page in a WebView, with the page's URL passed in the
 * arguments bundle under "url". show() adds it only when no fragment with its tag exists;
 * onCreateDialog builds the window, enables JavaScript and DOM storage, and loads the URL. The
 * dialog closes itself when the host pauses or when the page closes its window, and links are
 * routed by OverrideUrlWebViewClient.
 */
package com.zalleria.powwow.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalleria.powwow.android.R;

public class WebViewDialogFragment extends DialogFragmentHelper {

	private FragmentActivity activity = null;
	private Dialog dialog;
	private WebView webView;
	private View contentView ;
	
	public WebViewDialogFragment() {
		Log.d(WebViewDialogFragment.class.toString(),"WebViewDialogFragment()");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPause() {
	    super.onPause();
	    
	    // Closing on pause means the page does not survive the user leaving the screen; show()
	    // must be called again.
	    dismiss();
	}
	
	

	public View findViewById(int id) {
		return contentView.findViewById(id);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	
	
	@Override
	public AlertDialog createDialog() {
		// Replaces the base builder with a cancelable, untitled light dialog whose cancel events
		// come back to this fragment.
		AlertDialog dialog = LightAlertDialog.create(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setTitle(this.getTitle());
		dialog.setMessage(this.getMessage());
		dialog.setCancelable(true);
		dialog.setOnCancelListener(this);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		String url =getArguments().getString("url"); 
		dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		activity = this.getActivity();

		View dialogView = activity.getLayoutInflater().inflate(R.layout.dlg_webview, null);
		contentView = dialogView;
		dialog.setContentView(dialogView);
		

		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.YELLOW));
		// Sized to match the parent in both directions so the page fills the screen.
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		

		webView = (WebView)dialogView.findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebChromeClient(new WebChromeClient(){
			
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Activity progress runs 0 to 10000, so the WebView's 0 to 100 is scaled by 100:
				// 50 becomes 5000.
				activity.setProgress(newProgress *  100);
			}
			
			@Override
			public void onCloseWindow(WebView window) {
				super.onCloseWindow(window);

				// A page calling window.close() dismisses the whole dialog.
				WebViewDialogFragment.this.dismiss();
			}
		
		});
		
		webView.loadUrl(url);;
		
		webView.setWebViewClient(new OverrideUrlWebViewClient());
		return dialog;
	}


	public static void show(FragmentActivity activity,String  url) {
		DialogFragmentHelper priorDialog = (DialogFragmentHelper)
				activity.getSupportFragmentManager().findFragmentByTag("WebViewDialogFragment");
		 // Any existing fragment under this tag, shown or not, blocks a second one.
		 if (priorDialog == null)
		 {        
			Bundle args = DialogFragmentHelper.createArguments("", null, 0);

			args.putString("url", url);
			DialogFragmentHelper.show(activity, new WebViewDialogFragment(), args, "WebViewDialogFragment");
		 }
		
	}
	
	// Loads web URLs in place; hands any other scheme to an external activity
	private class OverrideUrlWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView,String url )
		{
			// The scheme test is case-insensitive, but the URL as given is what gets loaded or
			// parsed.
			String lowerUrl = url.toLowerCase();
			
			if (lowerUrl.startsWith("http:") || lowerUrl.startsWith("https:"))
			{
				webView.loadUrl(url);
			}
			else
			{
				try{
					Intent intent;
					if(lowerUrl.startsWith("intent:")){
						intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						// Clearing component and selector and requiring BROWSABLE means an intent:
						// link can only reach activities that accept browsable intents, not a
						// component it names.
						intent.setComponent(null);
						intent.setSelector(null);
					}else{
						Uri uri = Uri.parse(url);
						intent = new Intent(Intent.ACTION_VIEW, uri);
					}
					startActivity(intent);
				}catch(Exception e){
					// Unparsable URIs, or links no activity can handle, are only logged.
					Log.d("JSLogs", "Webview Error:"+e.getMessage());
				}
				
			}
			
			// Always true, so the WebView never loads the URL itself; web links are reloaded
			// explicitly above.
			return true; 
		}
	};

}
