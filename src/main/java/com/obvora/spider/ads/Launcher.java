/*
 * Starts the game. onCreate measures the screen, picks a theme by Android version, and builds a
 * splash with the scaled title inside a black BannerLayout. It then creates the AdController and
 * starts a consent request. Building the game view is deferred to a task posted 200 ms later. The
 * consent callbacks and that task finish in no fixed order, so glView may still be null when
 * resumeTask runs, and the task checks for that. Pause, resume and destroy are passed on to glView
 * once it exists, and destroying the activity ends the process.
 */
package com.obvora.spider.ads;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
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

public class Launcher extends Activity {
	private BannerLayout surfaceContainer;
  
  	private SpiderView glView;
  
  	/**
  	 * Holds the onCreate bundle until startGameView runs, because SpiderView is created after
  	 * onCreate has returned and needs it then.
  	 */
  	private Bundle savedState;
  	private Runnable resumeTask;
  
  	private DrawerFrame splashView;
  	private BaseTheme adEnvironment;
  	private AdController adController;

    static SpiderView getGlView(Launcher launcher)
    {
        return launcher.glView;
    }

	/**
	 * Loads the large or normal splash by sizeClass and shrinks it in fixed steps only when it is
	 * wider than percent of the shorter screen side. Example: 1080x1920 at 0.85 gives bounds 918;
	 * a 1024-wide bitmap passes the 0.80 test (918 >= 819.2) and becomes 819 wide.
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
				// In this last branch the bitmap is halved and then scaled by two thirds, ending
				// near one third of its width whatever bounds is: 1024 becomes 512, then 341.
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
		// Ad refreshes are scheduled and resumeTask is queued on the container only when
		// handleConsentStatus returns true.
		if (adController.handleConsentStatus(consentStatus, resumeTask))
		{
			adController.scheduleRefresh();
			surfaceContainer.post(resumeTask);
		}
	}

	private void onConsentFailed(final ConsentStatus consentStatus, final ConsentError error)
	{
		// A failure takes the same path as success with the status as it now stands, and only then
		// logs the error code and message.
		if (adController.handleConsentStatus(consentStatus, resumeTask))
		{
			adController.scheduleRefresh();
			surfaceContainer.post(resumeTask);
		}
		Log.e("ConsentInfo", String.format("%s: %s", error.getErrorCode(), error.getMessage()));
	}

	public void startGameView()
	{
    	// This runs on the UI thread from the task posted in onCreate, so the timing starts after
    	// the 200 ms delay.
    	long splashStartedTime = System.currentTimeMillis();

		Bitmap scaledBitmap = createSplashBitmap(adEnvironment.size, 0.85F);

		glView = new SpiderView(this, adEnvironment, splashView, scaledBitmap, savedState);
		
		System.gc();

	    // keep the splash on screen for at least this many milliseconds
	    final int duration = 2000;
		
		// Example: if building the view took 600 ms, remaining is 1400 and the thread sleeps that
		// long. Past 2000 ms it is clamped to 0, because Thread.sleep rejects negative values.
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

	    // The view is attached and handed to the container only after the wait, which keeps the
	    // splash up for the whole time.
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

		// needsRefresh is set only on devices that report the Fire TV, television or leanback
		// feature.
		if (getPackageManager().hasSystemFeature("amazon.hardware.fire_tv") ||
			getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION) ||
			getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK))
		  	adEnvironment.needsRefresh = true;
	
		Bitmap title = adEnvironment.decodeStream(getResources().openRawResource(
												 ViewIds.title));
		// The title is sized from a 206x32 base times the theme scale; a scale of 1.5 gives
		// 309x48.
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
		// Randomly 0 or 1. The same value goes to AdController, and when it is 1 it also selects
		// the appIds entry used as the consent test device.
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

		// startGameView runs 200 ms later on the UI thread, after onCreate has returned and the
		// splash has been set as content.
		splashView.postDelayed(task, 200);

		resumeTask = new Runnable()
		{
			public void run() 
			{
				if (getGlView(Launcher.this) != null)
					getGlView(Launcher.this).openDrawerIfIdle();
			}
		};

		ConsentRequest.Builder requestBuilder = new ConsentRequest.Builder();
		if (testDevice == 1)
			requestBuilder.setTestDevice(AdController.appIds[testDevice]);

		final ConsentRequest consentRequest = requestBuilder.build();
		final ConsentStatus consentStatus = ConsentForm.getStatus(this);
		consentStatus.requestUpdate(this, consentRequest, () -> onConsentStatus(consentStatus), (error) -> onConsentFailed(consentStatus, error));
	}

	@Override
	protected void onDestroy()
	{
		// Both are null-checked: glView stays null if the activity is destroyed before the posted
		// startup task has run.
		if (adController != null)
			adController.release();
			
		super.onDestroy();
      
      	if (glView != null)
        	glView.destroy(true);

      	// Killing this process ends the app, so no static or in-memory state from this run carries
      	// into the next launch.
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
    
  	/**
  	 * Only the framework's default view state is saved, and that bundle is what reaches SpiderView
  	 * as savedState when the activity is re-created.
  	 */
  	@Override
    protected void onSaveInstanceState(Bundle outState)
  	{
      	super.onSaveInstanceState(outState);
    }

}
