/*
 * Runs the same startup sequence as Launcher: a splash first, then a consent request, then a game
 * view built 200 ms later. The difference is that needsRefresh is set on every device, with no
 * hardware check. glView is filled in only by startGameView, and resumeTask and the lifecycle
 * methods check it for null before use. Destroying the activity releases the ads and the view and
 * then kills the process.
 */
package com.obvora.spider.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Random;
import java.util.Timer;

import app.ads.AdController;
import app.ads.ViewIds;
import app.ads.StringIds;
import ads.BannerLayout;
import consent.ConsentError;
import consent.ConsentForm;
import consent.ConsentRequest;
import consent.ConsentStatus;
import app.picker.DrawerFrame;
import app.spider.SpiderView;
import app.theme.BaseTheme;
import app.theme.LegacyTheme;
import app.theme.MultiWindowTheme;
import app.theme.Size;

public class LauncherTV extends Activity {

	private BannerLayout surfaceContainer;
  
  	private SpiderView glView;
  
  	/**
  	 * Keeps the creation bundle for startGameView, which builds the SpiderView on a later
  	 * message-loop turn.
  	 */
  	private Bundle savedState;
  	/**
  	 * Assigned before the consent request is made, so both consent callbacks find it set when they
  	 * post it.
  	 */
  	private Runnable resumeTask;

  	private DrawerFrame splashView;
  	private BaseTheme adEnvironment;
  	private AdController adController;

    /**
     * Static accessor used by resumeTask to read glView at the moment it runs, rather than when it
     * was created.
     */
    static SpiderView getGlView(LauncherTV launcher)
    {
        return launcher.glView;
    }

	/**
	 * The cutoff is percent of the shorter screen side, and the bitmap is reduced only when it is
	 * wider than that. Example: 720x1280 at 0.85 gives 612; a 1024-wide bitmap fails 0.80 (819.2)
	 * and 0.75 (768) but passes 0.50 (512), so it becomes 512 wide.
	 */
	private Bitmap createSplashBitmap(Size screen, float percent)
	{
		int bounds;
		Bitmap toReturn = adEnvironment.decodeStream(getResources().openRawResource(
												   adEnvironment.sizeClass >= 10 ?
												   ViewIds.splashLarge : ViewIds.splash));
		bounds = (int)(Math.min(screen.width, screen.height) * percent);

		if (bounds < toReturn.getWidth())
		{
			if (bounds >= toReturn.getWidth() * 0.80F)
				toReturn = Bitmap.createScaledBitmap(toReturn, (int)(toReturn.getWidth() * 0.80F),
												   (int)(toReturn.getHeight() * 0.80F), true);
			else if (bounds >= toReturn.getWidth() * 0.75F)
				toReturn = Bitmap.createScaledBitmap(toReturn, (int)(toReturn.getWidth() * 0.75F),
												   (int)(toReturn.getHeight() * 0.75F), true);
			else if (bounds >= toReturn.getWidth() * 0.50F)
				toReturn = Bitmap.createScaledBitmap(toReturn, (int)(toReturn.getWidth() * 0.50F),
												   (int)(toReturn.getHeight() * 0.50F), true);
			else
			{
				// When the cutoff is under half the width, two scalings leave about one third: 900
				// becomes 450, then 300, even if the cutoff is smaller still.
				toReturn = Bitmap.createScaledBitmap(toReturn, (int)(toReturn.getWidth() * 0.50F),
												   (int)(toReturn.getHeight() * 0.50F), true);
				toReturn = Bitmap.createScaledBitmap(toReturn, (int)(toReturn.getWidth() * 0.6666667F),
												   (int)(toReturn.getHeight() * 0.6666667F), true);
			}
		}

		return toReturn;
	}

	private void onConsentStatus(final ConsentStatus consentStatus)
	{
		// A true result from handleConsentStatus schedules ad refreshes and queues resumeTask on
		// the container; false does neither.
		if (adController.handleConsentStatus(consentStatus, resumeTask))
		{
			adController.scheduleRefresh();
			surfaceContainer.post(resumeTask);
		}
	}

	private void onConsentFailed(final ConsentStatus consentStatus, final ConsentError error)
	{
		// The failure handler applies the current status exactly as a success would, then writes
		// the error to the log.
		if (adController.handleConsentStatus(consentStatus, resumeTask))
		{
			adController.scheduleRefresh();
			surfaceContainer.post(resumeTask);
		}
		Log.e("ConsentInfo", String.format("%s: %s", error.getErrorCode(), error.getMessage()));
	}

	public void startGameView()
	{
    	// Entered from the task posted in onCreate; the wait below counts from here, not from
    	// onCreate.
    	long splashStartedTime = System.currentTimeMillis();

		Bitmap scaledBitmap = createSplashBitmap(adEnvironment.size, 0.85F);

		glView = new SpiderView(this, adEnvironment, splashView, scaledBitmap, savedState);
		
		System.gc();

	    // keep the splash on screen for at least this many milliseconds
	    final int duration = 2000;
		
		// Example: building the view in 300 ms leaves 1700 ms to sleep. Anything over 2000 ms
		// clamps to 0, since Thread.sleep throws on a negative value.
		long remaining = duration - (System.currentTimeMillis() - splashStartedTime);

	    if (remaining <= 0) 
	    {
	      remaining = 0;
	    }

	    try 
	    {
	      Thread.sleep(remaining);
	    } 
	    catch (Exception e) 
	    {
	    }

	    // The finished view replaces the splash only after the wait has ended.
	    glView.attachToContainer();

	    surfaceContainer.setGLView(glView);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Size size = new Size(display.getWidth(), display.getHeight());
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			adEnvironment  = new MultiWindowTheme(this, new Timer(), size);
		}
		else
		{
			adEnvironment = new LegacyTheme(this, new Timer(), size);
		}
		// Set unconditionally here, whereas Launcher sets it only after checking for TV hardware.
		adEnvironment.needsRefresh = true;
	
		Bitmap title = adEnvironment.decodeStream(getResources().openRawResource(
												 ViewIds.title));
		// Scales the 206x32 base title by the theme scale; a scale of 2 gives 412x64.
		Bitmap scaledTitle = Bitmap.createScaledBitmap(title,
														Math.round(206 * adEnvironment.scale), 
													  	Math.round(32 * adEnvironment.scale), true);

		splashView = new DrawerFrame(this, StringIds.splash, adEnvironment);
	    
		LinearLayout center = new LinearLayout(this);
		center.setGravity(Gravity.CENTER);
    	center.setBackgroundDrawable(adEnvironment.backgroundDrawable);

	    ImageView titleImage = new ImageView(this);
	    titleImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                    		ViewGroup.LayoutParams.WRAP_CONTENT));
	    titleImage.setImageDrawable(adEnvironment.createDrawable(getResources(), scaledTitle));

	    center.addView(titleImage);

	    splashView.setContent(center);

    	surfaceContainer = new BannerLayout(this, adEnvironment);
		surfaceContainer.setBackgroundColor(Color.BLACK);
		// Random 0 or 1, shared by AdController and the consent request; only 1 registers the
		// appIds entry as a test device.
		int testDevice = new Random().nextBoolean() ? 0 : 1;
		adController = new AdController(surfaceContainer, adEnvironment, testDevice);
		splashView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
      														ViewGroup.LayoutParams.MATCH_PARENT));
		surfaceContainer.setContent(splashView);
	    setContentView(surfaceContainer);

		savedState = savedInstanceState;

		Runnable task = new Runnable() {
		            public void run() {
		            	startGameView(); 
		      		}
		  	};

		// The 200 ms delay hands startGameView to the UI thread's queue, so onCreate returns with
		// the splash already set as content.
		splashView.postDelayed(task, 200);

		resumeTask = new Runnable()
		{
			public void run() 
			{
				if (getGlView(LauncherTV.this) != null)
					getGlView(LauncherTV.this).openDrawerIfIdle();
			}
		};

		ConsentRequest.Builder requestBuilder = new ConsentRequest.Builder();
		if (testDevice == 1)
			requestBuilder.setTestDevice(AdController.appIds[testDevice]);

		final ConsentRequest consentRequest = requestBuilder.build();
		final ConsentStatus consentStatus = ConsentForm.getStatus(this);
		// Both callbacks use the same consentStatus object that requestUpdate refreshes.
		consentStatus.requestUpdate(this, consentRequest, () -> onConsentStatus(consentStatus), (error) -> onConsentFailed(consentStatus, error));
	}

	@Override
	protected void onDestroy()
	{
		// The ad controller is released before super.onDestroy and the game view after it; glView
		// is null if startup never ran.
		if (adController != null)
			adController.release();
			
		super.onDestroy();
      
      	if (glView != null)
        	glView.destroy(true);

      	// Ending the process means no state from this run survives into the next launch.
      	Process.killProcess(Process.myPid());
	}

	@Override
	protected void onPause()
	{
		super.onPause();
        
        if (glView != null)
            glView.onActivityPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
      
      	if (glView != null)
        	glView.onActivityResume();
	}
    
  	@Override
    protected void onSaveInstanceState(Bundle outState)
  	{
      	// Saves only the framework's default view state, which comes back to SpiderView through
      	// savedState.
      	super.onSaveInstanceState(outState);
    }

}
