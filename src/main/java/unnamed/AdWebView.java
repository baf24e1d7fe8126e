/*
 * A transparent, JavaScript-enabled WebView that keeps a reference to an AdActivity it can finish
 * on request. When measured with definite limits, it hides itself if the space offered is smaller
 * than the size derived from adSize; with no adSize, in the layout editor, or with unspecified
 * limits it measures like a plain WebView.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.ads.AdActivity;
import com.google.ads.util.AdUtil;

public final class AdWebView extends WebView {
  private AdActivity adActivity;

  private com.google.ads.e adSize;

  public AdWebView(Context context, com.google.ads.e adSize)
  {
    super(context);
    this.adSize = adSize;
    setBackgroundColor(Color.TRANSPARENT);
    
    AdUtil.a(this);
    
    WebSettings webSettings = getSettings();
    webSettings.setJavaScriptEnabled(true);
    

    setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
  }

  public final AdActivity getAdActivity() {
    return adActivity;
  }
  
  public final void closeAdActivity() {
	  // With no activity set, closing does nothing.
	  if(adActivity != null) {
		  adActivity.finish();
	  }
  }

  public final void setAdActivity(AdActivity adActivity) {
	  this.adActivity = adActivity;
  }

  @Override
  protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
	    if(isInEditMode()) {
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        return;
	      }
    if (this.adSize == null) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }
    
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    
    DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
    // a() and b() are scaled by display density into the pixel width and height checked below,
    // e.g. 320 at density 1.5 gives 480.
    int adWidth = (int)(this.adSize.a() * displayMetrics.density);
    int adHeight = (int)(this.adSize.b() * displayMetrics.density);
    
    // UNSPECIFIED gives no limit to check, so default measuring applies.
    if ((widthMode == MeasureSpec.UNSPECIFIED) || (heightMode == MeasureSpec.UNSPECIFIED)) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    else if ((adWidth - 6.0F * displayMetrics.density > widthSize) || (adHeight > heightSize)) {
      com.google.ads.util.b.e("Not enough space to show ad! Wants: <" + adWidth + ", " + adHeight + ">, Has: <" + widthSize + ", " + heightSize + ">");
      
      // GONE plus a 0 x 0 size means the view takes no room in the layout.
      setVisibility(GONE);
      setMeasuredDimension(0, 0);
    }
    else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
