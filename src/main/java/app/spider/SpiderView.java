package app.spider;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.render.AnimatedGlView;
import app.picker.AnimationDriver;
import app.picker.ButtonStateDrawable;
import app.picker.Callback;
import app.picker.CheckRow;
import app.picker.DrawerFrame;
import app.picker.PaddedFrameLayout;
import app.picker.SequencedViewAnimator;
import app.picker.ShadowContainer;
import app.theme.BaseTheme;
import app.theme.Point;
import app.theme.Size;
import app.ads.AdController;
import app.ads.StringIds;
import ads.BannerHost;
import app.labels.LabelSet;

public class SpiderView extends AnimatedGlView implements Callback {
	private float pinchStartDistance;
	private float pinchStartScale;
	private long pinchStartTime;
	private boolean multiTouchActive;
	private Thread solverThread;
	private NumberPadDialog gameNumberPicker;
	public DeckView gameMenu;
	public Dialog currentDialog;
	private int pendingAction;
	private volatile byte[] savedState;
	private TimerTask idleTask;
	private long pointerDownTime;
	private int touchMode;
	private Point pointerPressed = new Point(-1, -1);
	private boolean firstFrame = true;
	public final BaseTheme host;
	public final DrawerFrame container;
	private int controlType;
	private Vector pendingEvents;
	public final GameState game;
	private final GameSettings options;
	public final TableRenderer board;
	private final SoundPlayer sound;
	private int stateOnKeyDown;

	public SpiderView(Context context, BaseTheme host, DrawerFrame container, Bitmap bitmap, Bundle savedInstance) {
		super(context);
		this.host = host;
		this.container = container;
		setFocusable(true);
		setFocusableInTouchMode(true);
		setId(0xffff);
		controlType = 1;
		pendingEvents = new Vector(3);
		game = new GameState(context.getResources());
		options = new GameSettings();
		int state = loadFromStore();
		if ((state == 0) || (state == 1)) {
			game.resetGame();
		}
		String lang = Locale.getDefault().getLanguage();
		if ((lang != null) && (lang.length() > 0)) {
			options.language = lang;
		}
		options.apply(this);
		board = new TableRenderer(this, game, host, options, bitmap);
		container.setAnimationSequence(board.getTaskQueue());
		sound = new SoundPlayer(host.activity, this, options);
		stateOnKeyDown = game.getState();
	}

	private int nearestPlayablePile(int index) {
		int i = findFirstPlayable(index, 12, 1);
		int j = findFirstPlayable(index, 1, -1);
		if (i == 100 || j == 100) {
			if (i == 100) {
				if (j == 100)
					return 1;
				else
					return j;
			} else {
				return i;
			}
		} else {
			if ((i - index) <= (index - j))
				return i;
			else
				return j;
		}
	}

	private void sendCampaignStats(final int choice) {
		long now = (new Date()).getTime();
		long rest = now;
		int bits = 0;
		do {
			if (rest == 0L)
				break;
			if ((rest & 1L) != 0L)
				bits++;
			rest >>>= 1;
		} while (true);
		final String data = (new StringBuffer()).append(1).append(" ").append(now).append(" ").append(getVersion()).append(" ").append(choice).append(" ").append(bits).toString();
		(new Thread(new Runnable() {

			@Override
			public void run() {
				HttpURLConnection c = null;
				OutputStreamWriter o = null;
				try {
					URL deliveryUrl = new URL("http://m.game-vendor.example/campain/app.jsp");
					c = (HttpURLConnection) deliveryUrl.openConnection();
					c.setRequestMethod("POST");
					c.setDoOutput(true);
					c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					c.setRequestProperty("User-Agent", host.userAgent());
					String s = URLEncoder.encode(data, "UTF-8");
					o = new OutputStreamWriter(c.getOutputStream());
					o.write((new StringBuffer()).append("spiApp=").append(s).toString());
					o.flush();
					c.getResponseCode();
				} catch (Exception ex) {

				} finally {
					if (o != null)
						try {
							o.close();
						} catch (Exception e) {

						}
					if (c != null)
						try {
							c.disconnect();
						} catch (Exception e) {

						}
				}
			}
		})).start();
	}

	private void reportSolvableGames() {
		if (!game.isClassicRules()) {
			return;
		} else if (Calendar.getInstance().get(1) > 2017) {
			return;
		}
		int gameNo = this.game.getDeck().getGameNo();
		int difficulty = this.game.getDifficulty();
		if (gameNo == 0)
			return;
		int bits = 0;
		for (int rest = gameNo; rest != 0; rest >>>= 1) {
			if ((0x1 & rest) == 1)
				bits++;
		}
		StringBuffer s = new StringBuffer();
		s.append(2).append(" ").append(difficulty).append(" ").append(gameNo).
		append(" ").append(bits + difficulty);
		Vector history = this.game.getMoveHistory();
		s.append(" ").append(history.size());
		for (int i = 0; i < history.size(); i++) {
			IntTriple triple = (IntTriple) history.elementAt(i);
			s.append(" ").append(triple.first).append(" ").append(triple.second).append(" ").append(triple.third);
		}
		final String data = s.toString();
		(new Thread(new Runnable() {

			@Override
			public void run() {
				HttpURLConnection c = null;
				OutputStreamWriter o = null;
				try {
					URL deliveryUrl = new URL("http://m.game-vendor.example/solvable_games.jsp");
					c = (HttpURLConnection) deliveryUrl.openConnection();
					c.setRequestMethod("POST");
					c.setDoOutput(true);
					c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					c.setRequestProperty("User-Agent", host.userAgent());
					String ss = URLEncoder.encode(data, "UTF-8");
					o = new OutputStreamWriter(c.getOutputStream());
					o.write((new StringBuffer()).append("spigames=").append(ss).toString());
					o.flush();
					c.getResponseCode();
				} catch (Exception ex) {

				} finally {
					if (o != null)
						try {
							o.close();
						} catch (Exception e) {

						}
					if (c != null)
						try {
							c.disconnect();
						} catch (Exception e) {

						}
				}
			}
		})).start();
	}

	private void sendRateStats(final boolean rate) {
		long now = (new Date()).getTime();
		int bits = 0;
		long rest = now;
		do {
			if (rest == 0L)
				break;
			if ((rest & 1L) != 0L)
				bits++;
			rest >>>= 1;
		} while (true);
		final String data = (new StringBuffer()).append(1).append(" ").append(now).append(" ").append(getVersion()).append(" ").append(rate ? 1 : 0).append(" ").append(bits).toString();
		(new Thread(new Runnable() {

			@Override
			public void run() {
				HttpURLConnection c = null;
				OutputStreamWriter o = null;
				try {
					URL deliveryUrl = new URL("http://m.game-vendor.example/rate.jsp");
					c = (HttpURLConnection) deliveryUrl.openConnection();
					c.setRequestMethod("POST");
					c.setDoOutput(true);
					c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					c.setRequestProperty("User-Agent", host.userAgent());
					String s = URLEncoder.encode(data, "UTF-8");
					o = new OutputStreamWriter(c.getOutputStream());
					o.write((new StringBuffer()).append("spiRate=").append(s).toString());
					o.flush();
					c.getResponseCode();
				} catch (Exception ex) {

				} finally {
					if (o != null)
						try {
							o.close();
						} catch (Exception e) {

						}
					if (c != null)
						try {
							c.disconnect();
						} catch (Exception e) {

						}
				}
			}
		})).start();
	}

	private void finishMove() {
		int tableState = game.getState();
		if (tableState == 2 || tableState == 7) {
			board.setPaused(true);
			int state = board.getState();
			if (tableState == 2) {
				game.putCards(state, false);
				board.markPileDirty(state);
				board.markPileDirty(1);
				tableState = game.getState();
				stateOnKeyDown = 1;
				if (game.getState() == 1 && controlType == 0)
					sound.playForMode(2);
			}
			if (tableState == 7)
				autoMove(state, false, 0);
			else
				advanceToNextPile(state);
		}
	}

	private void autoPlayNext(final boolean animate, final boolean autoMoveState) {
		int tableState = game.getState();
		if (tableState == 1 || (tableState == 7 && autoMoveState)) {
			final IntTriple move = game.nextSolutionMove();
			if (move == null)
				return;
			final int source = move.first;
			if (source == 0) {
				board.setState(0);
				tryPlayPile(false);
				return;
			}
			final int destination = move.second;
			if (destination == 1) {
				board.setState(source);
				autoMove(move.first, false, 0);
				return;
			}
			board.setState(source);
			game.takeCards(source, false, true);
			while ((game.getHand().topCard()) != move.third)
				game.takeCards(source, false, true);
			board.markPileDirty(source);
			final AnimationDriver.Listener listener = new AnimationDriver.Listener() {

				@Override
				public void onStart(AnimationDriver a) {

				}

				@Override
				public void onEnd(AnimationDriver a) {
					board.setState(destination);
					game.putCards(destination, false);
					board.markPileDirty(destination);
					board.markPileDirty(source);
					int tableState = game.getState();
					boolean autoToMode = animate || (tableState == 7);
					boolean needsScroll = false;
					if (tableState == 1) {
						IntTriple move = game.nextSolutionMove();
						if (move != null) {
							needsScroll = move.first == move.second && game.getPiles().get(move.first).getType() == 1;
						}
					}
					if (!needsScroll && tableState != 7) {
						if (autoToMode) {
							board.setState(nearestPlayablePile(7));
						}
						board.requestRender();
						saveState();
						refreshState();
						gameMenu.refreshState();
						return;
					} else {
						autoPlayNext(autoToMode, true);
						return;
					}
				}
			};
			if (options.confirmMoves) {
				board.runFlipAnimation(source, destination, false, listener);
			} else {
				if (game.getState() != 5 || source != destination) {
					sound.playForMode(2);
				}
				listener.onEnd(null);
			}
		}
	}

	public static String replaceToken(String text, String token, String value) {
		int index = text.indexOf(token);
		if (index < 0) {
			return text;
		}
		return text.substring(0, index) + value + text.substring(index + token.length());
	}

	private int findFirstPlayable(int start, int end, int dir) {
		for (int i = start; i != end; i = i + dir) {
			Pile pile = game.getPiles().get(i);
			if (pile.size() > 0)
				return i;
			if (pile.getType() == 1 && game.getPiles().get(i + 10).size() > 0)
				return i;
		}
		return 100;
	}

	private void checkForUpdate() {
		SharedPreferences prefs = host.activity.getPreferences(0);
		long updateCheckTime = prefs.getLong("updateCheckTime", System.currentTimeMillis());
		boolean updateAvailable = prefs.getBoolean("updateAvailable", false)
				& prefs.getInt("updateAppVersion", 0) == getVersionCode();
		if (updateCheckTime > System.currentTimeMillis()) {
			if (updateAvailable) {
				boolean updateMandatory = prefs.getBoolean("updateMandatory", false);
				String updateVersion = prefs.getString("updateVersion", null);
				String updateURL = prefs.getString("updateURL", null);
				if ((updateVersion == null) || (updateURL == null)) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putLong("updateCheckTime", System.currentTimeMillis());
					editor.putBoolean("updateAvailable", false);
					editor.commit();
					checkForUpdate();
					return;
				}
				createUpdateDialog(updateVersion, updateMandatory, updateURL).show();
			}
			Log.i("UpdateCheck", "Scheduled at: " + new Date(updateCheckTime).toString());
			return;
		}
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				InputStream in = null;
				HttpURLConnection con = null;
				try {
					String packageName = host.activity.getPackageName();
					int versionCode = getVersionCode();
					int apiLevel = Build.VERSION.SDK_INT;
					con = (HttpURLConnection) new URL("https://m.game-vendor.example/checkupdate/"
							+ packageName + "?vCode=" + versionCode + "&api=" + apiLevel).openConnection();
					con.setRequestMethod("GET");
					con.setDoOutput(true);
					con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					con.setRequestProperty("User-Agent", host.userAgent());
					if (con.getResponseCode() == 200) {
						in = con.getInputStream();
						BufferedReader rd = new BufferedReader(new InputStreamReader(in));
						String response = rd.readLine();
						rd.close();
						Calendar c = Calendar.getInstance();
						c.add(6, 7);
						Log.i("UpdateCheck", "Next check scheduled at: " + c.getTime().toString());
						StringTokenizer st = new StringTokenizer(response, " ");
						int mode = Integer.parseInt(st.nextToken());
						if (mode == 1) {
							String version = st.nextToken();
							boolean mandatory = Integer.parseInt(st.nextToken()) == 1;
							String url = st.nextToken();
							SharedPreferences.Editor p = host.activity.getPreferences(0).edit();
							p.putLong("updateCheckTime", c.getTimeInMillis());
							p.putBoolean("updateAvailable", true);
							p.putBoolean("updateMandatory", mandatory);
							p.putString("updateVersion", version);
							p.putString("updateURL", url);
							p.putInt("updateAppVersion", versionCode);
							p.commit();
							Log.i("UpdateCheck", "New version (" + version + ") available at: " + url);
						} else if (mode == 0) {
							SharedPreferences.Editor p = host.activity.getPreferences(0).edit();
							p.putLong("updateCheckTime", c.getTimeInMillis());
							p.putBoolean("updateAvailable", false);
							p.commit();
							Log.i("UpdateCheck", "No update");
						}
					} else {
						Log.i("UpdateCheck", "Server error");
					}
				} catch (Exception e) {
					Log.i("UpdateCheck", e.toString());
				} finally {
					SharedPreferences prefs = host.activity.getPreferences(0);
					boolean available = prefs.getBoolean("updateAvailable", false)
							& prefs.getInt("updateAppVersion", 0) == getVersionCode();
					final boolean mandatory = prefs.getBoolean("updateMandatory", false);
					final String version = prefs.getString("updateVersion", null);
					final String url = prefs.getString("updateURL", null);
					if (available) {
						post(new Runnable() {

							@Override
							public void run() {
								createUpdateDialog(version, mandatory, url).show();
							}
						});
					}
					if (in != null) {
						try {
							in.close();
						} catch (Exception e) {
						}
					}
					if (con != null) {
						try {
							con.disconnect();
						} catch (Exception e) {
						}
					}
				}
			}
		});
		Log.i("UpdateCheck", "Started...");
		t.start();
	}

	private void startNewGame(boolean random, int gameNumber) {
		game.newGame(random, gameNumber);
		board.setState(0);
		board.layout();
		tryPlayPile(true);
		refreshState();
	}

	private void onTurnFinished() {
		int state = game.getState();
		if (state == 3) {
			game.resetGame();
			board.layout();
			refreshState();
			gameMenu.refreshState();
			if (shouldAskForRating() && AdController.queryRateReward()) {
				postDelayed(new Runnable() {

					@Override
					public void run() {
						getRateRewardDialog().show();
					}
				}, 1000L);
			} else if (AdController.queryAppReward()) {
				postDelayed(new Runnable() {

					@Override
					public void run() {
						getAppRewardDialog().show();
					}
				}, 1000L);
			} else {
				AdController.showInterstitialIfReady(true);
			}
		}
		if ((board.getState() == 0) && (state != 0)) {
			ensureSelection();
		}
	}

	// Refills empty columns from their reserve piles before handing control back.
	private void advanceToNextPile(final int selectWhenDone) {
		for (int i = 2; i < 12; i++)
			if (game.getPiles().get(i).size() == 0 && game.getPiles().get(i + 10).size() > 0) {
				final int pile = i;
				board.setState(i);
				game.takeCards(i, false, false);
				board.markPileDirty(i);
				AnimationDriver.Listener listener = new AnimationDriver.Listener() {

					@Override
					public void onStart(AnimationDriver a) {

					}

					@Override
					public void onEnd(AnimationDriver a) {
						game.putCards(pile, false);
						board.markPileDirty(pile);
						advanceToNextPile(selectWhenDone);
					}
				};
				if (options.confirmMoves) {
					board.runFlipAnimation(pile, pile, false, listener);
				} else {
					listener.onEnd(null);
				}
				return;
			}

		int selected;
		if (selectWhenDone == 0)
			selected = nearestPlayablePile(7);
		else
			selected = selectWhenDone;
		board.setState(selected);
		board.setPaused(controlType == 1);
		board.requestRender();
		saveState();
		refreshState();
	}

	// Removes completed suits (state 7) from the given pile onto the foundation.
	private void autoMove(final int pile, final boolean deal, final int nextDealRow) {
		if (game.getState() == 7) {
			AnimationDriver.Listener listener = new AnimationDriver.Listener() {

				@Override
				public void onStart(AnimationDriver a) {

				}

				@Override
				public void onEnd(AnimationDriver a) {
					Card card;
					do {
						game.takeCards(pile, false, false);
						board.markPileDirty(pile);
						card = game.getDeck().getCard(game.getHand().topCard());
						game.putCards(1, false);
						board.markPileDirty(1);
					} while (card.rank != 13);
					if (deal && nextDealRow < 10) {
						dealNextRow(nextDealRow);
					} else {
						int target = pile;
						if (game.getPiles().get(pile).size() == 0 && game.getPiles().get(pile + 10).size() == 0)
							target = nearestPlayablePile(pile);
						if (container.isDrawerOpen())
							gameMenu.refreshState();
						advanceToNextPile(target);
					}
					getSound().playForMode(5);
				}
			};
			if (options.confirmMoves) {
				board.runShuffleAnimation(pile, false, listener);
			} else {
				listener.onEnd(null);
			}
		}
	}

	private void undoLastMove(final boolean autoComplete) {
		int tableState = game.getState();
		if (tableState != 1) {
			if (tableState == 2) {
				final int source = game.getSourcePile();
				final int selected = board.getState();
				AnimationDriver.Listener listener = new AnimationDriver.Listener() {

					@Override
					public void onStart(AnimationDriver a) {
					}

					@Override
					public void onEnd(AnimationDriver a) {
						board.setState(source);
						if (source == selected) {
							game.putCards(source, false);
						} else {
							while (game.getState() != 1) {
								game.takeCards(source, false, false);
							}
						}
						board.markPileDirty(source);
						board.markPileDirty(selected);
						board.setPaused(controlType == 1);
						board.requestRender();
						refreshState();
					}
				};
				if (options.confirmMoves && selected != source) {
					board.runFlipAnimation(selected, source, false, listener);
					return;
				}
				sound.playForMode(2);
				listener.onEnd(null);
				return;
			}
			if ((tableState != 6 && tableState != 7) || !autoComplete) {
				return;
			}
		}
		IntTriple move = game.getLastMove();
		if (move == null) {
			return;
		}
		int to = move.second;
		int from = move.first;
		board.setState(to);
		game.takeCards(to, true, false);
		if (options.dragEnabled && game.getState() == 6) {
			// Undoing a deal: take the dealt cards back row by row.
			game.putCards(from, true);
			move = game.getLastMove();
			to -= 2;
			int count = 10 - to;
			while (move != null && move.first == from && game.getState() == 6) {
				game.takeCards(move.second, true, false);
				game.putCards(from, true);
				move = game.getLastMove();
				count++;
			}
			if (count >= 10 || move == null || (to = move.second) != 1) {
				final int dealFrom = from;
				AnimationDriver.Listener dealListener = new AnimationDriver.Listener() {

					@Override
					public void onStart(AnimationDriver a) {
					}

					@Override
					public void onEnd(AnimationDriver a) {
						if (dealFrom == 0) {
							board.setState(nearestPlayablePile(7));
						}
						board.layout();
						saveState();
						refreshState();
						gameMenu.refreshState();
					}
				};
				board.runDealAnimation(true, dealListener);
				return;
			}
			from = move.first;
			game.takeCards(to, true, false);
		}
		if (options.confirmMoves && game.getState() == 7) {
			// Undoing a completed suit: put the whole suit back on its pile.
			final int target = move.second;
			final int origin = move.first;
			game.putCards(origin, true);
			for (; move.second == target && move.first == origin; move = game.getLastMove()) {
				game.takeCards(target, true, false);
				game.putCards(origin, true);
			}
			AnimationDriver.Listener suitListener = new AnimationDriver.Listener() {

				@Override
				public void onStart(AnimationDriver a) {
				}

				@Override
				public void onEnd(AnimationDriver a) {
					board.markPileDirty(1);
					board.markPileDirty(origin);
					board.requestRender();
					undoLastMove(true);
				}
			};
			board.runShuffleAnimation(origin, true, suitListener);
			return;
		}
		board.markPileDirty(to);
		final boolean suitRemoved = game.getState() == 5;
		final int moveFrom = from;
		final int moveTo = to;
		AnimationDriver.Listener listener = new AnimationDriver.Listener() {

			@Override
			public void onStart(AnimationDriver a) {
			}

			@Override
			public void onEnd(AnimationDriver a) {
				board.setState(moveFrom);
				game.putCards(moveFrom, true);
				board.markPileDirty(moveFrom);
				board.markPileDirty(moveTo);
				int state = game.getState();
				if (state != 7 && state != 6 && !suitRemoved) {
					if (moveFrom == 0) {
						board.setState(nearestPlayablePile(7));
					}
					board.requestRender();
					saveState();
					refreshState();
					gameMenu.refreshState();
					if (!options.confirmMoves || !options.dragEnabled && moveFrom == 0) {
						sound.playForMode(2);
					}
				} else {
					undoLastMove(true);
				}
			}
		};
		if (game.getState() == 6) {
			listener.onEnd(null);
			return;
		}
		if (options.confirmMoves) {
			board.runFlipAnimation(to, from, true, listener);
		} else {
			listener.onEnd(null);
		}
	}

	private CheckRow createOptionRow(String titleText, String descriptionText, boolean checked, boolean separatorTop, boolean separatorBottom, int id) {
		int horzPadding = host.dp(8);
		int height = host.buttonHeight;
		float w = host.spacing - host.sliceScale;
		CheckRow row = new CheckRow(host.activity, host, separatorTop, separatorBottom, w);
		row.getCheckBox().setChecked(checked);
		row.setContentPadding(horzPadding, 0, horzPadding, 0);
		LinearLayout labels = new LinearLayout(host.activity);
		labels.setOrientation(LinearLayout.VERTICAL);
		TextView txtTitle = new TextView(host.activity);
		txtTitle.setTextColor(Color.WHITE);
		txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, host.spacingXLarge);
		txtTitle.setText(titleText.subSequence(0, titleText.length()));
		Typeface typeface = Typeface.DEFAULT;
		txtTitle.setTypeface(typeface);
		TextView txtDescription = new TextView(host.activity);
		txtDescription.setTextColor(0xafffffff);
		txtDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, host.spacingTiny);
		txtDescription.setText(descriptionText.subSequence(0, descriptionText.length()));
		txtDescription.setTypeface(typeface);
		labels.addView(txtTitle);
		labels.addView(txtDescription);
		row.setName(labels);
		row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height, 1.0f));
		View cb = row.getCheckBox();
		cb.setId(id);
		cb.setNextFocusLeftId(id);
		cb.setNextFocusRightId(id);
		return row;
	}

	// Builds a button showing one icon cell of the sprite sheet and an optional label.
	private ViewGroup createButtonTile(Context context, String text, Bitmap tex, Size size, int buttonId, int base,
			View.OnClickListener listener, int gravity) {
		int padding = host.dp(4);
		int margin = host.dp(4);
		ButtonStateDrawable bk = new ButtonStateDrawable(host, 0, 0x5f000000, 0x7f000000);
		PaddedFrameLayout tile = new PaddedFrameLayout(context);
		tile.setPadding(padding, padding, padding, padding);
		Button b = new Button(context);
		b.setFocusable(true);
		b.setFocusableInTouchMode(false);
		b.setBackgroundDrawable(bk);
		b.setId(buttonId);
		b.setOnClickListener(listener);
		b.setSingleLine(false);
		LinearLayout content = new LinearLayout(context);
		content.setPadding(margin, margin, margin, margin);
		content.setOrientation(LinearLayout.HORIZONTAL);
		content.setGravity(gravity);
		int cellIndex = buttonId - base;
		int x = cellIndex % 6;
		int y = cellIndex / 6;
		ImageView icon = new ImageView(context);
		icon.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		int w = size.width;
		int h = size.height;
		icon.setImageBitmap(Bitmap.createBitmap(tex, x * w, y * h, w, h));
		content.addView(icon);
		if (text != null) {
			TextView tv = new TextView(context);
			tv.setTextColor(Color.WHITE);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, host.spacingXLarge);
			tv.setText(text.subSequence(0, text.length()));
			tv.setSingleLine();
			tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			tv.setPadding(margin, 0, margin, 0);
			content.addView(tv);
		}
		b.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		tile.addView(b);
		content.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		tile.addView(content);
		return tile;
	}

	private void saveState() {
		int tableState = game.getState();
		if (tableState == 2 || tableState == 5 || tableState == 6 || tableState == 7)
			return;
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(os);
			game.save(dos);
			savedState = os.toByteArray();
		} catch (IOException e) {
			savedState = null;
		}
	}

	private View createDivider() {
		View divider = new TextView(host.activity);
		divider.setBackgroundDrawable(new PaintDrawable(0x40ffffff));
		divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, host.dp(1), 1.0f));
		return divider;
	}

	private void startDeal() {
		game.takeCards(0, false, false);
		board.setState(2);
		AnimationDriver.Listener listener = new AnimationDriver.Listener() {

			@Override
			public void onStart(AnimationDriver a) {

			}

			@Override
			public void onEnd(AnimationDriver a) {
				board.setState(2);
				game.putCards(2, false);
				board.markPileDirty(2);
				if (game.getState() == 7)
					autoMove(2, true, 1);
				else
					dealNextRow(1);
			}
		};
		if (options.dragEnabled)
			board.runDealAnimation(false, listener);
		else
			listener.onEnd(null);
	}

	private void dealNextRow(final int nextDealRow) {
		game.takeCards(0, false, false);
		board.setState(2 + nextDealRow);
		game.putCards(2 + nextDealRow, false);
		board.markPileDirty(2 + nextDealRow);
		if (game.getState() == 7) {
			autoMove(2 + nextDealRow, true, nextDealRow + 1);
		} else {
			if (game.getPiles().get(0).size() % 10 != 0) {
				dealNextRow(nextDealRow + 1);
				return;
			}
			if (container.isDrawerOpen())
				gameMenu.refreshState();
			board.markPileDirty(0);
			advanceToNextPile(0);
			if (!options.dragEnabled)
				sound.playForMode(2);
		}
	}

	private float pinchDistance(MotionEvent e) {
		if (e.getPointerCount() < 2)
			return 0f;
		float dx = e.getX(0) - e.getX(1);
		float dy = e.getY(0) - e.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	private Animation createFadeInAnimation() {
		Animation a = new AlphaAnimation(0.0f, 1.0f);
		a.setDuration(250);
		a.setInterpolator(new LinearInterpolator());
		return a;
	}

	private Animation createFadeOutAnimation() {
		Animation a = new AlphaAnimation(1.0f, 0.0f);
		a.setDuration(250);
		a.setInterpolator(new DecelerateInterpolator());
		return a;
	}

	private void onSelectAction(boolean grow) {
		int i = game.getState();
		switch (i) {
			case 0: {
				if (!container.isDrawerOpen()) {
					container.setDrawerOpenIfAllowed(true);
				}
				break;
			}
			case 1: {
				tryPlayPile(grow);
				break;
			}
			case 2: {
				int index = game.getSourcePile();
				if ((board.getState() == index) && (game.getPiles().get(index).getType() == 1)) {
					tryPlayPile(grow);
				} else {
					finishMove();
				}
				break;
			}
		}
	}

	private void tryPlayPile(boolean grow) {
		int stateBefore = game.getState();
		int selected = board.getState();
		switch (game.getPiles().get(selected).getType()) {
			case 0: {
				int stockSize = game.getPiles().get(selected).size();
				if (stockSize == 0) {
					ensureSelection();
					refreshState();
					return;
				}
				PileSet piles = game.getPiles();
				boolean isFullStock = (stockSize == 60);
				boolean ok = isFullStock || (!game.isClassicRules());
				if (!ok) {
					// Classic rules forbid dealing while a column is empty.
					for (int m = 0; m < 10; m++)
						if (piles.get(m + 2).size() == 0) {
							getCannotDealDialog().show();
							return;
						}
				}
				startDeal();
				break;
			}
			case 1: {
				boolean byUser = (controlType == 1);
				game.selectCards(selected, false, grow, byUser);
				board.markPileDirty(selected);
				if (controlType == 0) {
					if (game.getState() == 2) {
						sound.playForMode(1);
					} else if (stateBefore == 2) {
						sound.playForMode(2);
					}
				}
				board.renderFrame();
				refreshState();
			}
		}
	}

	private Dialog createWaitDialog(String text) {
		int style = (host.window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0 ? StringIds.stringId2 : StringIds.stringId3;
		return new WaitDialog(host.activity, style, text);
	}

	private Intent getTwitterIntent() {
		String[] packages = {"com.twitter.android", "com.twidroid", "com.handmark.tweetcaster", "com.levelup.touiteur",
				"com.thedeck.android", "com.seesmic", "jp.r246.twicca"};
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		List<ResolveInfo> list = host.activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (int i = 0; i < 7; i++) {
			for (ResolveInfo info : list) {
				String packageName = info.activityInfo.packageName;
				if (packageName != null && packageName.startsWith(packages[i])) {
					intent.setPackage(packageName);
					return intent;
				}
			}
		}
		return null;
	}

	private void startSolutionRequest(int gameNumber, int difficulty, int force, final Dialog loadingDialog) {
		StringBuffer buffer = new StringBuffer().append(1).append(" ");
		int stamp = (int) (System.currentTimeMillis() % 1000000L);
		int encoded = gameNumber ^ 0xffaff ^ stamp;
		String stampHex = Integer.toString(stamp, 16);
		String encodedHex = Integer.toString(encoded, 16);
		for (; stampHex.length() < 5; stampHex = "0" + stampHex) {}
		for (; encodedHex.length() < 5; encodedHex = "0" + encodedHex) {}
		int bits = 0;
		for (; encoded != 0; encoded >>>= 1) {
			if ((encoded & 1) != 0) {
				bits++;
			}
		}
		final String data = buffer.append(encodedHex).append(stampHex).append(difficulty).append(force).append(bits).toString();
		// Dismissing the wait dialog clears solverThread, which makes this request abandon its result.
		(solverThread = new Thread() {

			@Override
			public void run() {
				InputStream in = null;
				HttpURLConnection con = null;
				OutputStreamWriter writer = null;
				try {
					con = (HttpURLConnection) new URL("http://m.game-vendor.example/solution/spider").openConnection();
					if (solverThread != this) {
						return;
					}
					con.setRequestMethod("POST");
					con.setDoOutput(true);
					con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					con.setRequestProperty("User-Agent", host.userAgent());
					String encodedData = URLEncoder.encode(data, "UTF-8");
					writer = new OutputStreamWriter(con.getOutputStream());
					writer.write("data=" + encodedData);
					writer.flush();
					int responseCode = con.getResponseCode();
					if (solverThread != this) {
						return;
					}
					if (responseCode == 200) {
						in = con.getInputStream();
						BufferedReader reader = new BufferedReader(new InputStreamReader(in));
						final String response = reader.readLine();
						reader.close();
						if (response.length() > 0 && !response.equals("0")) {
							container.post(new Runnable() {

								@Override
								public void run() {
									loadingDialog.dismiss();
									createInfoDialog(options.strings.solutionFoundText()).show();
									startNewGame(false, 0);
									Vector history = game.getMoveHistory();
									StringTokenizer tokenizer = new StringTokenizer(response);
									int count = Integer.parseInt(tokenizer.nextToken());
									for (int i = 0; i < count; i++) {
										int from = Integer.parseInt(tokenizer.nextToken());
										int to = Integer.parseInt(tokenizer.nextToken());
										int card = Integer.parseInt(tokenizer.nextToken());
										history.add(new IntTriple(from, to, card));
									}
									game.startSolution();
								}
							});
						} else {
							post(new Runnable() {

								@Override
								public void run() {
									loadingDialog.dismiss();
									createInfoDialog(options.strings.noSolutionText()).show();
								}
							});
						}
					} else {
						post(new Runnable() {

							@Override
							public void run() {
								loadingDialog.dismiss();
								createInfoDialog(options.strings.noSolutionText()).show();
							}
						});
					}
				} catch (Exception e) {
					post(new Runnable() {

						@Override
						public void run() {
							loadingDialog.dismiss();
							createInfoDialog(options.strings.connectionErrorText()).show();
						}
					});
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (Exception e) {
						}
					}
					if (writer != null) {
						try {
							writer.close();
						} catch (Exception e) {
						}
					}
					if (con != null) {
						try {
							con.disconnect();
						} catch (Exception e) {
						}
					}
				}
			}
		}).start();
	}

	private Animation createSlideLeftAnimation() {
		Animation a = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -0.2f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		a.setDuration(500);
		a.setInterpolator(new DecelerateInterpolator());
		return a;
	}

	private void handleKey(int keyCode) {
		if (keyCode != KeyEvent.KEYCODE_1 && keyCode != KeyEvent.KEYCODE_BUTTON_B && keyCode != KeyEvent.KEYCODE_BUTTON_L1) {
			if (keyCode != KeyEvent.KEYCODE_3 && keyCode != KeyEvent.KEYCODE_BUTTON_R1) {
				if (keyCode == KeyEvent.KEYCODE_BUTTON_SELECT) {
					if (!container.isDrawerOpen()) {
						container.setDrawerOpenIfAllowed(true);
					}
					return;
				}
				if (keyCode == KeyEvent.KEYCODE_BUTTON_START) {
					onChanged(102, null);
					return;
				}
				if (board.setPaused(false)) {
					board.renderFrame();
				}
				if (keyCode != KeyEvent.KEYCODE_SPACE && keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_BUTTON_A && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER && keyCode != KeyEvent.KEYCODE_BUTTON_THUMBL && keyCode != KeyEvent.KEYCODE_BUTTON_THUMBR) {
					if (keyCode == KeyEvent.KEYCODE_ZOOM_IN) {
						float scale = board.getScale() + 0.05F;
						board.setScale(scale > 1.0F ? 1.0F : scale);
						return;
					}
					if (keyCode == KeyEvent.KEYCODE_ZOOM_OUT) {
						float scale = board.getScale() - 0.05F;
						board.setScale(scale < 0.0F ? 0.0F : scale);
						return;
					}
					switch (keyCode) {
						case KeyEvent.KEYCODE_DPAD_UP:
							ensureSelection();
							return;
						case KeyEvent.KEYCODE_DPAD_DOWN:
							onDownKey();
							return;
						case KeyEvent.KEYCODE_DPAD_LEFT:
							onPrevKey();
							return;
						case KeyEvent.KEYCODE_DPAD_RIGHT:
							onNextKey();
							return;
						case KeyEvent.KEYCODE_DPAD_CENTER:
							break;
						default:
							if (keyCode == KeyEvent.KEYCODE_0) {
								onSelectAction(true);
							}
							return;
					}
				}
				onSelectAction(false);
				return;
			}
			autoPlayNext(false, false);
			return;
		}
		undoLastMove(false);
	}

	private void refreshState() {
		int tableState = game.getState();
		if (tableState == 1) {
			if (pendingEvents.size() > 0) {
				// Replay touches that arrived while an animation was running.
				post(new Runnable() {

					@Override
					public void run() {
						while (pendingEvents.size() > 0 && !board.getTaskQueue().isRunning()) {
							MotionEvent event = (MotionEvent) pendingEvents.remove(0);
							onTouchEvent(event);
							event.recycle();
						}
					}
				});
			}
		} else if (tableState == 3) {
			final AnimationDriver.Listener listener = new AnimationDriver.Listener() {

				@Override
				public void onStart(AnimationDriver a) {
					game.getPiles().clear();
					board.layout();
				}

				@Override
				public void onEnd(AnimationDriver a) {

				}
			};
			if (container.isDrawerOpen())
				container.close();
			saveState();
			pendingEvents.removeAllElements();
			if (options.tableStyle >= 0)
				options.tableStyle = options.tableStyle + 1;

			if (shouldAskForRating()) {
				createMainMenuDialog(true).show();
				options.tableStyle = -1;
			} else {
				createMainMenuDialog(false).show();
			}
			sound.playForMode(6);
			if (options.highlight)
				board.runScatterAnimation(listener);
			else
				listener.onStart(null);
			reportSolvableGames();
			return;
		} else if (tableState == 4) {
			startNewDeal();
			return;
		} else if (tableState != 2) {
			return;
		}
		scheduleIdleTask(false);
	}

	private int findNextPlayable(int start, int end, int dir) {
		int tableState = game.getState();
		if (tableState == 1)
			return findFirstPlayable(start, end, dir);
		else
			if (tableState == 2) {
				TripleStack stack = game.getTargetMoves();
				for (int i = start; i != end; i = i + dir) {
					if (i == game.getSourcePile()) {
						return i;
					}
					IntTriple triple = new IntTriple(0, 0, 0);
					for (int j = 0; j < stack.size(); j++) {
						stack.getItem(j, triple);
						if (triple.second == i)
							return i;
					}
				}
				return 100;
			} else
				return 100;
	}

	private void onDownKey() {
		if (board.getIndex() == 1) {
			if (game.getState() == 1 && game.getPiles().get(0).size() != 0 && board.getState() != 0) {
				board.setState(0);
				board.renderFrame();
				return;
			}
			if (board.getState() == 0) {
				board.setState(nearestPlayablePile(7));
			}
		}
		if (!container.isDrawerOpen())
			container.setDrawerOpenIfAllowed(true);
	}

	private void onPrevKey() {
		final int tableState = game.getState();
		if (tableState == 0)
			return;
		final int current = board.getState();
		if (current == 0)
			return;
		int next = findNextPlayable(current - 1, 1, -1);
		if (next == 100)
			if (tableState == 1)
				next = findNextPlayable(11, 1, -1);
		if (next != 100) {
			final int target = next;
			final AnimationDriver.Listener listener = new AnimationDriver.Listener() {

				@Override
				public void onStart(AnimationDriver a) {

				}

				@Override
				public void onEnd(AnimationDriver a) {
					board.setState(target);
					if (tableState == 2) {
						board.markPileDirty(current);
						board.markPileDirty(target);
					}
					board.requestRender();
				}
			};
			if (!options.confirmMoves || tableState != 2) {
				if (tableState == 2)
					sound.playForMode(1);
				listener.onEnd(null);
			} else {
				board.setState(next);
				board.markPileDirty(next);
				board.runFlipAnimation(current, next, false, listener);
			}
		}
	}

	private void onNextKey() {
		final int tableState = game.getState();
		if (tableState == 0)
			return;
		final int current = board.getState();
		if (current == 0)
			return;
		int next = findNextPlayable(current + 1, 12, 1);
		if (next == 100)
			if (tableState == 1)
				next = findNextPlayable(2, 12, 1);
		if (next != 100) {
			final int target = next;
			final AnimationDriver.Listener listener = new AnimationDriver.Listener() {

				@Override
				public void onStart(AnimationDriver a) {

				}

				@Override
				public void onEnd(AnimationDriver a) {
					board.setState(target);
					if (tableState == 2) {
						board.markPileDirty(current);
						board.markPileDirty(target);
					}
					board.requestRender();
				}
			};
			if (!options.confirmMoves || tableState != 2) {
				if (tableState == 2)
					sound.playForMode(1);
				listener.onEnd(null);
			} else {
				board.setState(next);
				board.markPileDirty(next);
				board.runFlipAnimation(current, next, false, listener);
			}
		}
	}

	private void ensureSelection() {
		if (game.getState() == 0) {
			return;
		}
		if (board.getState() != 0) {
			return;
		}
		board.setState(nearestPlayablePile(7));
		board.renderFrame();
	}

	private boolean shouldAskForRating() {
		boolean askForRating = options.tableStyle >= 5 || options.tableStyle == -1;
		if (askForRating) {
			int wins0 = (int) game.getStatistics(0)[0];
			int wins1 = (int) game.getStatistics(1)[0];
			int wins2 = (int) game.getStatistics(2)[0];
			int losses0 = (int) game.getStatistics(0)[1];
			int losses1 = (int) game.getStatistics(1)[1];
			int losses2 = (int) game.getStatistics(2)[1];

			int total0 = losses0 + wins0;
			int total1 = losses1 + wins1;
			int total2 = losses2 + wins2;
			askForRating &= total0 + total1 + total2 >= 20;
			askForRating &= total0 < 15 || (float) wins0 / total0 >= 0.5;
			askForRating &= total1 < 15 || (float) wins1 / total1 >= 0.25;
			askForRating &= total2 < 15 || (float) wins2 / total2 >= 0.05;
		}
		return askForRating;
	}

	private Animation createSlideRightAnimation() {
		Animation a = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.2f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		a.setDuration(500);
		a.setInterpolator(new DecelerateInterpolator());
		return a;
	}

	private void scheduleIdleTask(boolean stop) {
		if (!game.isTimed() || game.getState() == 4)
			return;
		IdleTimerTask task = null;
		if (stop)
			idleTask = null;
		else {
			if (idleTask == null) {
				task = new IdleTimerTask();
				idleTask = task;
			}
		}
		if (task != null) {
			host.timer.schedule(task, 1000L);
		}
	}

	public void onActivityResume() {
		onResume();
		board.onStart();
		if (game.getState() == 0) {
			container.post(new Runnable() {

				@Override
				public void run() {
					if (game.getState() == 0 && !container.isDrawerOpen()) {
						if (currentDialog == null && hasWindowFocus()) {
							container.setDrawerOpenIfAllowed(true);
						}
					}
				}
			});
		}
		AdController.refreshAds();
	}

	public void openDrawerIfIdle() {
		if (game.getState() == 0 && currentDialog == null && hasWindowFocus() && container.getDrawer() != null
				&& !container.isDrawerOpen()) {
			container.setDrawerOpenIfAllowed(true);
		}
	}

	public void saveToStore() {
		try {
			FileOutputStream stream = host.activity.openFileOutput("SpiderStore", Context.MODE_PRIVATE);
			try {
				DataOutputStream out = new DataOutputStream(stream);
				out.writeInt(15);
				options.write(out);
				byte[] state = savedState;
				if (state != null) {
					out.writeBoolean(true);
					out.write(state);
				} else {
					out.writeBoolean(false);
				}
			} finally {
				stream.close();
			}
		} catch (Exception e) {}
	}

	public void shareResult(int type, String subject, String message) {
		if (type == 0) {
			try {
				String query = "app_id=YOUR_FACEBOOK_APP_ID&link=" + URLEncoder.encode(options.strings.shareLink(type), "UTF-8");
				query = query + "&picture=" + URLEncoder.encode(options.strings.sharePicture(), "UTF-8");
				query = query + "&name=" + URLEncoder.encode(subject, "UTF-8");
				query = query + "&description=" + URLEncoder.encode(message, "UTF-8");
				query = query + "&show_error=true";
				query = query + "&redirect_uri=" + URLEncoder.encode("http://www.facebook.com", "UTF-8");
				String url = "http://www.facebook.com/dialog/feed?" + query;
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				host.activity.startActivity(Intent.createChooser(intent, options.strings.shareChooserTitle()));
			} catch (Exception e) {
			}
		} else if (type == 1) {
			try {
				Intent twitterIntent = getTwitterIntent();
				if (twitterIntent == null) {
					String url = "http://twitter.com/intent/tweet?" + "text=" + URLEncoder.encode(message, "UTF-8");
					twitterIntent = new Intent(Intent.ACTION_VIEW);
					twitterIntent.setData(Uri.parse(url));
				} else {
					twitterIntent.putExtra(Intent.EXTRA_TEXT, message);
				}
				host.activity.startActivity(Intent.createChooser(twitterIntent, options.strings.shareChooserTitle()));
			} catch (Exception e) {
			}
		} else if (type == 2) {
			try {
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));
				host.activity.startActivity(Intent.createChooser(intent, options.strings.shareChooserTitle()));
			} catch (Exception e) {
			}
		} else if (type == 4) {
			try {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				intent.putExtra(Intent.EXTRA_TEXT, message);
				intent.setType("text/plain");
				host.activity.startActivity(Intent.createChooser(intent, options.strings.shareChooserTitle()));
			} catch (Exception e) {
			}
		}
	}

	public void startNewDeal() {
		game.prepareDeal();
		board.setPaused(controlType == 1);
		board.setState(nearestPlayablePile(7));
		refreshState();
	}

	public void handleWindowFocus(boolean hasFocus) {
		if (hasFocus) {
			if (game.getState() != 4 && game.getState() != 3) {
				refreshState();
			}
		} else {
			scheduleIdleTask(true);
		}
		if (!board.isAnimatingCards()) {
			board.renderFrame();
		}
	}

	public void attachToContainer() {
		View content = container.getContent();
		container.setContent(null);
		FrameLayout layout = new FrameLayout(host.activity);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layout.addView(this);
		// The previous content stays on top until the first frame is drawn.
		layout.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		gameMenu = getGameMenu();
		container.setContent(layout);
		container.setDrawer(gameMenu);
		requestFocus();
		onActivityResume();
		refreshState();
		container.postDelayed(new Runnable() {

			@Override
			public void run() {
				checkForUpdate();
			}
		}, 1000L);
	}

	public void applyTheme() {
		gameMenu.setupBackground();
		board.rebuildBackground();
	}

	public void destroy(boolean finishing) {
		sound.release();
		board.onFinish();
		host.timer.cancel();
	}

	@Override
	public void onChanged(int buttonId, View view) {
		if (board.getTaskQueue().isRunning()) {
			return;
		}
		if (buttonId == -1) {
			onTurnFinished();
		} else if ((buttonId == 1) || (buttonId == 301)) {
			if (buttonId == 301) {
				saveState();
			}
			currentDialog = null;
		} else if (buttonId == 2) {
			game.resetGame();
			options.apply(this);
			startNewGame(true, 0);
			AdController.showInterstitialIfReady(false);
		} else if (buttonId == 402) {
			if ((game.getState() != 0) && (!options.fullscreenOverride)) {
				getNewGameConfirmDialog().show();
			} else {
				game.resetGame();
				options.apply(this);
				startNewGame(true, 0);
				AdController.showInterstitialIfReady(false);
			}
		} else if (buttonId == 405) {
			gameNumberPicker = new NumberPadDialog(host.activity, host, this);
			gameNumberPicker.show();
		} else if (buttonId == 404) {
			startNewGame(false, 0);
			AdController.showInterstitialIfReady(false);
		} else if ((buttonId == 400) && (!options.fullscreenOverride)) {
			getQuitGameConfirmDialog().show();
		} else if ((buttonId == 0) || (buttonId == 400)) {
			game.resetGame();
			options.apply(this);
			saveState();
			board.layout();
			refreshState();
		} else if (buttonId == 401) {
			refreshState();
		} else if (buttonId == 403) {
			String model = Build.MODEL;
			if ((model != null) && (model.equals("Nexus One"))) {
				host.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			host.activity.finish();
		} else if (buttonId == 502) {
			int number = gameNumberPicker.getNumber();
			options.gameNumber = number;
			if ((options.animate) && (!game.isSolvable(number, options.hintLevel))) {
				getNotSolvableDialog().show();
			} else {
				game.resetGame();
				options.apply(this);
				startNewGame(true, number);
				AdController.showInterstitialIfReady(false);
			}
		} else if (buttonId == -2) {
			game.resetGame();
			options.apply(this);
			startNewGame(true, options.gameNumber);
			AdController.showInterstitialIfReady(false);
		} else if (buttonId == -22) {
			options.nextGameNumber();
			if ((options.animate) && (!game.isSolvable(options.gameNumber, options.hintLevel))) {
				getNotSolvableDialog().show();
			} else {
				game.resetGame();
				options.apply(this);
				startNewGame(true, options.gameNumber);
			}
		} else if (buttonId == 102) {
			getNewGameDialog().show();
			AdController.preloadBannerStatic();
		} else if (buttonId == 107) {
			Dialog dialog = getStatisticsDialog();
			dialog.show();
			currentDialog = dialog;
		} else if (buttonId == 106) {
			Dialog dialog = getOptionsDialog();
			dialog.show();
			currentDialog = dialog;
		} else if (buttonId == 108) {
			IntTriple move = new IntTriple(0, 0, 0);
			TripleStack hints = game.getHints();
			if (hints.size() > 0) {
				// For each hint, how many cards from the top of the source pile are moved.
				int[] depths = new int[hints.size()];
				for (int i = 0; i < hints.size(); i++) {
					hints.getItem(i, move);
					int from = move.first;
					if (from == move.second && from == 0) {
						break;
					}
					Pile pile = game.getPiles().get(move.first);
					for (int k = pile.size() - 1; k >= 0; k--) {
						int card = pile.cardAt(k);
						if (move.third == card) {
							depths[i] = pile.size() - k;
							break;
						}
					}
				}
				AnimationDriver.Listener listener = new AnimationDriver.Listener() {

					@Override
					public void onStart(AnimationDriver a) {

					}

					@Override
					public void onEnd(AnimationDriver a) {
						refreshState();
					}
				};
				board.runMoveChain(hints, depths, listener);
				return;
			}
			getNoMovesDialog().show();
		} else if (buttonId == 32) {
			final Dialog waitDialog = createWaitDialog(options.strings.searchingSolutionText());
			waitDialog.show();
			post(new Runnable() {

				@Override
				public void run() {
					if (!waitDialog.isShowing()) {
						return;
					}
					if (!AdController.showFullscreenIfReady(new BannerHost.VisibilityListener() {

						@Override
						public void onAdClosed(boolean rewarded) {
							if (rewarded) {
								startSolutionRequest(game.getDeck().getGameNo(), game.getDifficulty(), 0, waitDialog);
							} else {
								waitDialog.dismiss();
							}
						}
					})) {
						if (AdController.getInstance().getFullscreenStatus() == 1) {
							startSolutionRequest(game.getDeck().getGameNo(), game.getDifficulty(), 1, waitDialog);
						} else {
							waitDialog.dismiss();
							createInfoDialog(options.strings.connectionErrorText()).show();
						}
					}
				}
			});
		} else if (buttonId == 132) {
			getSolutionConfirmDialog().show();
		} else if (buttonId == 109) {
			Dialog dialog = getHelpDialog();
			dialog.show();
			currentDialog = dialog;
		} else if (buttonId == 103) {
			String model = Build.MODEL;
			if ((model != null) && (model.equals("Nexus One"))) {
				host.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			host.activity.finish();
		} else if (buttonId == 118) {
			undoLastMove(false);
		} else if (buttonId == 119) {
			autoPlayNext(false, false);
		} else if (buttonId == 150) {
			if (game.getState() == 1) {
				board.setState(0);
				tryPlayPile(false);
			}
		} else if (buttonId == 201) {
			options.apply(this);
			saveState();
			board.reset();
			board.setBackStyle(options.scoreMode);
			currentDialog = null;
			board.layout();
			refreshState();
		} else if (buttonId == 11) {
			getAboutDialog().show();
		}
	}

	public Dialog createInfoDialog(String s) {
		int padding = host.dp(10);
		int style = (host.window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0 ? StringIds.stringId2 : StringIds.stringId3;
		final Dialog d = new Dialog(host.activity, style) {

			@Override
			public boolean dispatchKeyEvent(KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_UP)
						&& ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) || (event.getKeyCode() == KeyEvent.KEYCODE_BACK))) {
					dismiss();
				}
				return true;
			}

			@Override
			public boolean dispatchTouchEvent(MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					dismiss();
				}
				return true;
			}
		};
		TextView txt = new TextView(host.activity);
		txt.setTextColor(Color.WHITE);
		txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, host.spacingXLarge);
		txt.setText(s.subSequence(0, s.length()));
		txt.setTypeface(Typeface.DEFAULT);
		txt.setPadding(padding, padding, padding, padding);
		txt.setGravity(Gravity.CENTER);
		txt.setBackgroundDrawable(new PaintDrawable(Color.TRANSPARENT));
		ShadowContainer frame = new ShadowContainer(host.activity, host);
		frame.addView(txt);
		frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		LinearLayout wrapper = new LinearLayout(host.activity) {

			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				if ((host.window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
					d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				} else {
					d.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			}
		};
		wrapper.setGravity(Gravity.CENTER);
		wrapper.addView(frame);
		d.setContentView(wrapper);
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				container.setDrawerOpenIfAllowed(true);
			}
		});
		return d;
	}

	public Dialog createMainMenuDialog(boolean needsRate) {
		int padding = host.dp(10);
		final SequencedViewAnimator g = new SequencedViewAnimator(host.activity) {

			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				if (currentDialog != null) {
					if ((host.window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0)
						currentDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					else {
						currentDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
					}
				}
			}
		};
		final View shareMenu = createMenuLayout(g);
		boolean isOtherGame = true;
		final Button button = shareMenu.findViewById(1);
		int style = (host.window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0 ? StringIds.stringId2 : StringIds.stringId3;
		final Dialog d = new Dialog(host.activity, style) {

			@Override
			public boolean dispatchKeyEvent(KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					int action = event.getAction();
					if (action == KeyEvent.ACTION_DOWN) {
						if (g.getCurrentView() == shareMenu)
							button.setPressed(true);

					} else if (action == KeyEvent.ACTION_UP) {
						if (g.getCurrentView() == shareMenu) {
							button.setPressed(false);
							button.performClick();
						} else {
							dismiss();
						}
					}
					return true;
				}
				return super.dispatchKeyEvent(event);
			}

			@Override
			public boolean dispatchTouchEvent(MotionEvent event) {
				if (!super.dispatchTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
					dismiss();
				}
				return true;
			}
		};
		LinearLayout g1 = new LinearLayout(host.activity);
		g1.setOrientation(LinearLayout.VERTICAL);
		String title = options.strings.gameOverTitle();
		TextView txt1 = new TextView(host.activity);
		txt1.setTextColor(Color.WHITE);
		txt1.setTextSize(TypedValue.COMPLEX_UNIT_PX, host.spacingXLarge);
		txt1.setText(title.subSequence(0, title.length()));
		Typeface typeface = Typeface.DEFAULT;
		txt1.setTypeface(typeface);
		txt1.setPadding(padding, padding, padding, padding);
		txt1.setGravity(Gravity.CENTER);
		txt1.setBackgroundDrawable(new PaintDrawable(Color.TRANSPARENT));
		g1.addView(txt1);
		String desc = replaceToken(replaceToken(game.isTimed()
				? replaceToken(options.strings.gameOverSummary(1), "\u0003", TableRenderer.formatTime(game.getElapsedTime(), false))
				: options.strings.gameOverSummary(0), "\u0001", Integer.toString(game.getMoves())), "\u0002",
				Integer.toString(game.getScore()));
		TextView descriptionText = new TextView(host.activity);
		descriptionText.setTextColor(Color.WHITE);
		descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, host.spacingXLarge);
		descriptionText.setText(desc.subSequence(0, desc.length()));
		descriptionText.setTypeface(typeface);
		descriptionText.setPadding(padding, 0, padding, padding);
		descriptionText.setGravity(Gravity.CENTER);
		descriptionText.setBackgroundDrawable(new PaintDrawable(Color.TRANSPARENT));
		g1.addView(descriptionText);
		Bitmap iconSet = host.primaryBitmap;
		Size iconSize = host.iconSize;
		if (options.gameNumber == game.getDeck().getGameNo()) {
			isOtherGame = false;
		}
		final boolean randomNext = isOtherGame;
		final View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (view.getId() == 23) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=" + host.activity.getPackageName()));
						host.activity.startActivity(intent);
					} catch (Exception ex) {
					}
				} else if (view.getId() == 17) {
					LabelSet strings = options.strings;
					String[] levelNames = new String[] { strings.levelVeryEasy(), strings.levelEasy(), strings.levelMedium(),
							strings.levelHard(), strings.levelVeryHard() };
					String result = replaceToken(
							replaceToken(
									game.isTimed()
											? replaceToken(options.strings.resultText(1), "\u0002", TableRenderer.formatTime(game.getElapsedTime(), false))
											: options.strings.resultText(0),
									"\u0001", String.valueOf(game.getScore())),
							"\u0003",
							levelNames[game.getDifficulty()]);
					String subject = options.strings.shareSubject();
					String message = replaceToken(replaceToken(options.strings.shareMessage(4), "\u0001", result), "\u0003",
							String.valueOf(game.getDeck().getGameNo()));
					shareResult(4, subject, message);
				} else if (view.getId() == 2) {
					pendingAction = randomNext ? 2 : -22;
					d.dismiss();
				}
			}
		};
		if (isOtherGame) {
			g1.addView(createButtonTile(host.activity, options.strings.newRandomGameButton(), iconSet, iconSize, 2, 0,
					listener, Gravity.CENTER_VERTICAL), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT, 0.2f));
		} else {
			g1.addView(createButtonTile(host.activity, options.strings.nextGameButton(), iconSet, iconSize, 2, 0,
					listener, Gravity.CENTER_VERTICAL), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT, 0.2f));
		}
		if (!host.needsRefresh) {
			g1.addView(createButtonTile(host.activity, options.strings.shareButton(), iconSet, iconSize, 17, 0,
					listener, Gravity.CENTER_VERTICAL), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT, 0.2f));
			if (needsRate) {
				g1.addView(createButtonTile(host.activity, replaceToken(options.strings.rateButton(), "\u0001", host.activity.getResources().getString(StringIds.appName)), iconSet, iconSize, 23, 0,
						listener, Gravity.CENTER_VERTICAL), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT, 0.2f));
			}
		}
		final ShadowContainer g2 = new ShadowContainer(host.activity, host) {

			@Override
			public boolean dispatchTouchEvent(MotionEvent motionEvent) {
				super.dispatchTouchEvent(motionEvent);
				return true;
			}
		};
		g2.addView(g1);
		g2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		LinearLayout g3 = new LinearLayout(host.activity);
		g3.setGravity(Gravity.CENTER);
		g3.addView(g2);
		g.addView(g3);
		g.addView(shareMenu);
		d.setContentView(g);
		pendingAction = -1;
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				board.flushTasks();
				onChanged(-1, g2);
				currentDialog = null;
				if (pendingAction == -1) {
					if (!container.isDrawerOpen())
						container.setDrawerOpenIfAllowed(true);
				}
				else
					onChanged(pendingAction, g2);
			}
		});
		currentDialog = d;
		return d;
	}

	public View createMenuLayout(final SequencedViewAnimator a) {
		LinearLayout g1 = new LinearLayout(host.activity);
		g1.setOrientation(LinearLayout.VERTICAL);
		Bitmap iconSet = host.primaryBitmap;
		Size iconSize = host.iconSize;
		final View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				LabelSet strings = options.strings;
				String[] levelNames = new String[] { strings.levelVeryEasy(), strings.levelEasy(),
						strings.levelMedium(), strings.levelHard(), strings.levelVeryHard() };
				String result = replaceToken(
						replaceToken(
								game.isTimed()
										? replaceToken(options.strings.resultText(1), "\u0002", TableRenderer.formatTime(game.getElapsedTime(), false))
										: options.strings.resultText(0),
								"\u0001", String.valueOf(game.getScore())),
						"\u0003",
						levelNames[game.getDifficulty()]);
				if (view.getId() == 20) {
					String subject = options.strings.shareSubject();
					String message = replaceToken(replaceToken(options.strings.shareMessage(0), "\u0001", result), "\u0003",
							String.valueOf(game.getDeck().getGameNo()));
					shareResult(0, subject, message);
				} else if (view.getId() == 21) {
					String message = replaceToken(replaceToken(options.strings.shareMessage(1), "\u0001", result), "\u0003",
							String.valueOf(game.getDeck().getGameNo()));
					shareResult(1, null, message);
				} else if (view.getId() == 22) {
					String subject = options.strings.shareSubject();
					String message = replaceToken(replaceToken(options.strings.shareMessage(2), "\u0001", result), "\u0003",
							String.valueOf(game.getDeck().getGameNo()));
					shareResult(2, subject, message);
				} else if (view.getId() == 33) {
					String subject = options.strings.shareSubject();
					String message = replaceToken(replaceToken(options.strings.shareMessage(4), "\u0001", result), "\u0003",
							String.valueOf(game.getDeck().getGameNo()));
					shareResult(4, subject, message);
				} else if (view.getId() == 1) {
					AnimationSet animationLeftSet = new AnimationSet(false);
					animationLeftSet.addAnimation(createSlideLeftAnimation());
					animationLeftSet.addAnimation(createFadeInAnimation());
					AnimationSet animationRightSet = new AnimationSet(false);
					animationRightSet.addAnimation(createSlideRightAnimation());
					animationRightSet.addAnimation(createFadeOutAnimation());
					a.setInAnimation(animationLeftSet);
					a.setOutAnimation(animationRightSet);
					a.showPrevious();
				}
			}
		};
		g1.addView(
				createButtonTile(host.activity, null, iconSet, iconSize, 1, 0, listener, Gravity.CENTER_VERTICAL));
		g1.addView(
				createButtonTile(host.activity, options.strings.facebookButton(), iconSet, iconSize, 20, 0,
						listener, Gravity.CENTER_VERTICAL), new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.2f));
		g1.addView(
				createButtonTile(host.activity, options.strings.twitterButton(), iconSet, iconSize, 21, 0,
						listener, Gravity.CENTER_VERTICAL), new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.2f));
		g1.addView(
				createButtonTile(host.activity, options.strings.moreShareButton(), iconSet, iconSize, 33, 0,
						listener, Gravity.CENTER_VERTICAL), new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.2f));
		ShadowContainer g2 = new ShadowContainer(host.activity, host) {

			@Override
			public boolean dispatchTouchEvent(MotionEvent event) {
				super.dispatchTouchEvent(event);
				return true;
			}
		};
		g2.addView(g1);
		g2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		LinearLayout g3 = new LinearLayout(host.activity);
		g3.setGravity(Gravity.CENTER);
		g3.addView(g2);
		return g3;
	}

	public Dialog getAboutDialog() {
		int padding = host.dp(10);
		int style = (host.window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0 ? StringIds.stringId2 : StringIds.stringId3;
		final Dialog d = new Dialog(host.activity, style) {

			@Override
			public boolean dispatchKeyEvent(KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_UP
						&& (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
					dismiss();
				}
				return true;
			}

			@Override
			public boolean dispatchTouchEvent(MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					dismiss();
				}
				return true;
			}
		};
		String s = replaceToken(host.activity.getResources().getString(StringIds.about), "\u0001", getVersion());
		TextView txt = new TextView(host.activity);
		txt.setTextColor(Color.WHITE);
		txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, host.spacingXLarge);
		txt.setText(s.subSequence(0, s.length()));
		txt.setTypeface(Typeface.DEFAULT);
		txt.setPadding(padding, padding, padding, padding);
		txt.setGravity(Gravity.CENTER);
		txt.setBackgroundDrawable(new PaintDrawable(Color.TRANSPARENT));
		final ShadowContainer g2 = new ShadowContainer(host.activity, host);
		g2.addView(txt);
		g2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		LinearLayout g3 = new LinearLayout(host.activity) {

			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				if ((host.window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
					d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				} else {
					d.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			}
		};
		g3.setGravity(Gravity.CENTER);
		g3.addView(g2);
		d.setContentView(g3);
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				onChanged(-1, g2);
			}
		});
		return d;
	}

	public Dialog getAppRewardDialog() {
		int style = (host.window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0 ? StringIds.stringId2 : StringIds.stringId3;
		final Dialog d = new Dialog(host.activity, style) {

			@Override
			public boolean dispatchKeyEvent(KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						AdController.updateAppReward(false);
						sendCampaignStats(0);
						dismiss();
					}
					return true;
				}
				return super.dispatchKeyEvent(event);
			}
		};
		LinearLayout g1 = new LinearLayout(host.activity);
		g1.setOrientation(LinearLayout.VERTICAL);
		String s = replaceToken(replaceToken(options.strings.appRewardText(), "\u0001", "Backgammon"), "\u0002",
				host.activity.getResources().getString(StringIds.appName));
		TextView txt = new TextView(host.activity);
		txt.setTextColor(Color.WHITE);
		txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, host.spacingXLarge);
		txt.setText(s.subSequence(0, s.length()));
		txt.setTypeface(Typeface.DEFAULT);
		Point padding = host.paddingBox;
		txt.setPadding(padding.x, padding.y, padding.x, padding.y);
		txt.setGravity(Gravity.CENTER);
		txt.setBackgroundDrawable(new PaintDrawable(Color.TRANSPARENT));
		g1.addView(txt);
		new LinearLayout(host.activity).setOrientation(LinearLayout.HORIZONTAL);
		Bitmap iconSet = host.primaryBitmap;
		Size iconSize = host.iconSize;
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (view.getId() == 1) {
					AdController.updateAppReward(false);
					sendCampaignStats(0);
					d.dismiss();
					AdController.showInterstitialIfReady(true);
				} else if (view.getId() == 28) {
					AdController.updateAppReward(true);
					sendCampaignStats(1);
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=com.example.backgammon"));
						host.activity.startActivity(intent);
					} catch (Exception e) {}
					d.dismiss();
				} else if (view.getId() == 4) {
					AdController.startBackoff();
					sendCampaignStats(2);
					d.dismiss();
					AdController.showInterstitialIfReady(true);
				}
			}
		};
		g1.addView(createButtonTile(host.activity, options.strings.installAppButton(), iconSet, iconSize, 28, 0, listener, Gravity.CENTER_VERTICAL),
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));
		g1.addView(createButtonTile(host.activity, options.strings.remindLaterButton(), iconSet, iconSize, 4, 0, listener, Gravity.CENTER_VERTICAL),
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));
		g1.addView(createButtonTile(host.activity, options.strings.noThanksButton(), iconSet, iconSize, 1, 0, listener, Gravity.CENTER_VERTICAL),
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));
		ShadowContainer g2 = new ShadowContainer(host.activity, host) {

			@Override
			public boolean dispatchTouchEvent(MotionEvent event) {
				super.dispatchTouchEvent(event);
				return true;
			}
		};
		g2.addView(g1);
		g2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		LinearLayout g3 = new LinearLayout(host.activity) {

			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				if ((host.window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
					d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				} else {
					d.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			}
		};
		g3.setGravity(Gravity.CENTER);
		g3.addView(g2);
		d.setContentView(g3);
		return d;
	}

	public Dialog getCannotDealDialog() {
		int padding = host.dp(10);
		int style = (host.window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0 ? StringIds.stringId2 : StringIds.stringId3;
		final Dialog d = new Dialog(host.activity, style) {

			@Override
			public boolean dispatchKeyEvent(KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_UP
						&& (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
					dismiss();
				}
				return true;
			}

			@Override
			public boolean dispatchTouchEvent(MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					dismiss();
				}
				return true;
			}
		};
		String s = options.strings.cannotDealText();
		TextView txt = new TextView(host.activity);
		txt.setTextColor(Color.WHITE);
		txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, host.spacingXLarge);
		txt.setText(s.subSequence(0, s.length()));
		txt.setTypeface(Typeface.DEFAULT);
		txt.setPadding(padding, padding, padding, padding);
		txt.setGravity(Gravity.CENTER);
		txt.setBackgroundDrawable(new PaintDrawable(Color.TRANSPARENT));
		ShadowContainer g2 = new ShadowContainer(host.activity, host);
		g2.addView(txt);
		g2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		LinearLayout g3 = new LinearLayout(host.activity) {

			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				if ((host.window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
					d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				} else {
					d.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			}
		};
		g3.setGravity(Gravity.CENTER);
		g3.addView(g2);
		d.setContentView(g3);
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				board.setState(nearestPlayablePile(7));
				board.requestRender();
			}
		});
		return d;
	}

	public int getControlType() {
		return controlType;
	}

	public DeckView getGameMenu() {
		System.gc();
		return new DeckView(host.activity, host, container, this);
	}

	public Dialog getHelpDialog() {
		return new HelpDialog(host.activity);
	}

	public Dialog getNewGameConfirmDialog() {
		int style = (host.window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0 ? StringIds.stringId2 : StringIds.stringId3;
		final Dialog d = new Dialog(host.activity, style) {

			@Override
			public boolean dispatchKeyEvent(KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						dismiss();
						onChanged(102, null);
					}
					return true;
				}
				return super.dispatchKeyEvent(event);
			}

			@Override
			public boolean dispatchTouchEvent(MotionEvent event) {
				if (!super.dispatchTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
					dismiss();
				}
				return true;
			}
		};
		LinearLayout g1 = new LinearLayout(host.activity);
		g1.setOrientation(LinearLayout.VERTICAL);
		String s = options.strings.newGameConfirmText();
		TextView txt = new TextView(host.activity);
		txt.setTextColor(Color.WHITE);
		txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, host.spacingXLarge);
		txt.setText(s.subSequence(0, s.length()));
		txt.setTypeface(Typeface.DEFAULT);
		Point padding = host.paddingBox;
		txt.setPadding(padding.x, padding.y, padding.x, padding.y);
		txt.setGravity(Gravity.CENTER);
		txt.setBackgroundDrawable(new PaintDrawable(Color.TRANSPARENT));
		g1.addView(txt);
		LinearLayout buttons = new LinearLayout(host.activity);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		Bitmap iconSet = host.primaryBitmap;
		Size iconSize = host.iconSize;
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (view.getId() == 1) {
					d.dismiss();
					onChanged(102, null);
				} else if (view.getId() == 2) {
					d.dismiss();
					onChanged(2, null);
				}
			}
		};
		buttons.addView(createButtonTile(host.activity, options.strings.backButton(), iconSet, iconSize, 1, 0, listener, Gravity.CENTER),
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));
		buttons.addView(createButtonTile(host.activity, options.strings.confirmNewGameButton(), iconSet, iconSize, 2, 0, listener, Gravity.CENTER),
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));
		g1.addView(buttons, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		LinearLayout optionLayout = new LinearLayout(host.activity);
		optionLayout.setOrientation(LinearLayout.VERTICAL);
		optionLayout.addView(createDivider());
		CheckRow row = createOptionRow(options.strings.dontAskAgainTitle(), options.strings.dontAskAgainDescription(), false, false, true, 0);
		optionLayout.addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		row.getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				options.fullscreenOverride = checked;
			}
		});
		optionLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		g1.addView(optionLayout);
		ShadowContainer g2 = new ShadowContainer(host.activity, host) {

			@Override
			public boolean dispatchTouchEvent(MotionEvent event) {
				super.dispatchTouchEvent(event);
				return true;
			}
		};
		g2.addView(g1);
		g2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		LinearLayout g3 = new LinearLayout(host.activity) {

			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				if ((host.window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
					d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				} else {
					d.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			}
		};
		g3.setGravity(Gravity.CENTER);
		g3.addView(g2);
		d.setContentView(g3);
		return d;
	}

	public Dialog getNewGameDialog() {
		return new NewGameDialog(host.activity, host, this);
	}

	public Dialog getNoMovesDialog() {
		int padding = host.dp(10);
		int style = (host.window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0 ? StringIds.stringId2 : StringIds.stringId3;
		final Dialog d = new Dialog(host.activity, style) {

			@Override
			public boolean dispatchKeyEvent(KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_UP
						&& (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
					dismiss();
				}
				return true;
			}

			@Override
			public boolean dispatchTouchEvent(MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					dismiss();
				}
				return true;
			}
		};
		String s = options.strings.noMovesText();
		TextView txt = new TextView(host.activity);
		txt.setTextColor(Color.WHITE);
		txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, host.spacingXLarge);
		txt.setText(s.subSequence(0, s.length()));
		txt.setTypeface(Typeface.DEFAULT);
		txt.setPadding(padding, padding, padding, padding);
		txt.setGravity(Gravity.CENTER);
		txt.setBackgroundDrawable(new PaintDrawable(Color.TRANSPARENT));
		ShadowContainer g2 = new ShadowContainer(host.activity, host);
		g2.addView(txt);
		g2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		LinearLayout g3 = new LinearLayout(host.activity) {

			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				if ((host.window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
					d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				} else {
					d.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			}
		};
		g3.setGravity(Gravity.CENTER);
		g3.addView(g2);
		d.setContentView(g3);
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (board.getIndex() == 0 || game.getPiles().get(0).size() == 0) {
					container.setDrawerOpenIfAllowed(true);
				}
			}
		});
		return d;
	}

	public Dialog getNotSolvableDialog() {
		int style = (host.window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0 ? StringIds.stringId2 : StringIds.stringId3;
		final Dialog d = new Dialog(host.activity, style) {

			@Override
			public boolean dispatchKeyEvent(KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						dismiss();
						onChanged(405, null);
					}
					return true;
				}
				return super.dispatchKeyEvent(event);
			}

			@Override
			public boolean dispatchTouchEvent(MotionEvent event) {
				if (!super.dispatchTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
					dismiss();
				}
				return true;
			}
		};
		LinearLayout g1 = new LinearLayout(host.activity);
		g1.setOrientation(LinearLayout.VERTICAL);
		String s = options.strings.notSolvableText();
		TextView txt = new TextView(host.activity);
		txt.setTextColor(Color.WHITE);
		txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, host.spacingXLarge);
		txt.setText(s.subSequence(0, s.length()));
		txt.setTypeface(Typeface.DEFAULT);
		Point padding = host.paddingBox;
		txt.setPadding(padding.x, padding.y, padding.x, padding.y);
		txt.setGravity(Gravity.CENTER);
		txt.setBackgroundDrawable(new PaintDrawable(Color.TRANSPARENT));
		g1.addView(txt);
		LinearLayout buttons = new LinearLayout(host.activity);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		Bitmap iconSet = host.primaryBitmap;
		Size iconSize = host.iconSize;
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (view.getId() == 1) {
					d.dismiss();
					onChanged(405, null);
				} else if (view.getId() == 2) {
					d.dismiss();
					onChanged(-2, null);
				}
			}
		};
		buttons.addView(createButtonTile(host.activity, options.strings.backButton(), iconSet, iconSize, 1, 0, listener, Gravity.CENTER),
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));
		buttons.addView(createButtonTile(host.activity, options.strings.playAnywayButton(), iconSet, iconSize, 2, 0, listener, Gravity.CENTER),
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));
		g1.addView(buttons, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ShadowContainer g2 = new ShadowContainer(host.activity, host) {

			@Override
			public boolean dispatchTouchEvent(MotionEvent event) {
				super.dispatchTouchEvent(event);
				return true;
			}
		};
		g2.addView(g1);
		g2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		LinearLayout g3 = new LinearLayout(host.activity) {

			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				if ((host.window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
					d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				} else {
					d.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			}
		};
		g3.setGravity(Gravity.CENTER);
		g3.addView(g2);
		d.setContentView(g3);
		return d;
	}

	public GameSettings getOptions() {
		return options;
	}

	public OptionsDialog getOptionsDialog() {
		return new OptionsDialog(host.activity, this);
	}

	public Point getPointerPressedPoint() {
		return new Point(pointerPressed.x, pointerPressed.y);
	}

	public long getPointerPressedTime() {
		return pointerDownTime;
	}

	public Dialog getQuitGameConfirmDialog() {
		int style = (host.window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0 ? StringIds.stringId2 : StringIds.stringId3;
		final Dialog d = new Dialog(host.activity, style) {

			@Override
			public boolean dispatchKeyEvent(KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						dismiss();
						onChanged(102, null);
					}
					return true;
				}
				return super.dispatchKeyEvent(event);
			}

			@Override
			public boolean dispatchTouchEvent(MotionEvent event) {
				if (!super.dispatchTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
					dismiss();
				}
				return true;
			}
		};
		LinearLayout g1 = new LinearLayout(host.activity);
		g1.setOrientation(LinearLayout.VERTICAL);
		String s = options.strings.quitGameConfirmText();
		TextView txt = new TextView(host.activity);
		txt.setTextColor(Color.WHITE);
		txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, host.spacingXLarge);
		txt.setText(s.subSequence(0, s.length()));
		txt.setTypeface(Typeface.DEFAULT);
		Point padding = host.paddingBox;
		txt.setPadding(padding.x, padding.y, padding.x, padding.y);
		txt.setGravity(Gravity.CENTER);
		txt.setBackgroundDrawable(new PaintDrawable(Color.TRANSPARENT));
		g1.addView(txt);
		LinearLayout buttons = new LinearLayout(host.activity);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		Bitmap iconSet = host.primaryBitmap;
		Size iconSize = host.iconSize;
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (view.getId() == 1) {
					d.dismiss();
					onChanged(102, null);
				} else if (view.getId() == 0) {
					d.dismiss();
					onChanged(0, null);
				}
			}
		};
		buttons.addView(createButtonTile(host.activity, options.strings.backButton(), iconSet, iconSize, 1, 0, listener, Gravity.CENTER),
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));
		buttons.addView(createButtonTile(host.activity, options.strings.quitGameButton(), iconSet, iconSize, 0, 0, listener, Gravity.CENTER),
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));
		g1.addView(buttons, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		LinearLayout optionLayout = new LinearLayout(host.activity);
		optionLayout.setOrientation(LinearLayout.VERTICAL);
		optionLayout.addView(createDivider());
		CheckRow row = createOptionRow(options.strings.dontAskAgainTitle(), options.strings.dontAskAgainDescription(), false, false, true, 0);
		optionLayout.addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		row.getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				options.fullscreenOverride = checked;
			}
		});
		optionLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		g1.addView(optionLayout);
		ShadowContainer g2 = new ShadowContainer(host.activity, host) {

			@Override
			public boolean dispatchTouchEvent(MotionEvent event) {
				super.dispatchTouchEvent(event);
				return true;
			}
		};
		g2.addView(g1);
		g2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		LinearLayout g3 = new LinearLayout(host.activity) {

			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				if ((host.window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
					d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				} else {
					d.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			}
		};
		g3.setGravity(Gravity.CENTER);
		g3.addView(g2);
		d.setContentView(g3);
		return d;
	}

	public Dialog getRateRewardDialog() {
		int style = (host.window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0 ? StringIds.stringId2 : StringIds.stringId3;
		final Dialog d = new Dialog(host.activity, style) {

			@Override
			public boolean dispatchKeyEvent(KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						AdController.denyRateReward();
						sendRateStats(false);
						dismiss();
					}
					return true;
				}
				return super.dispatchKeyEvent(event);
			}
		};
		LinearLayout g1 = new LinearLayout(host.activity);
		g1.setOrientation(LinearLayout.VERTICAL);
		String s = replaceToken(options.strings.rateRewardText(), "\u0001", host.activity.getResources().getString(StringIds.appName));
		TextView txt = new TextView(host.activity);
		txt.setTextColor(Color.WHITE);
		txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, host.spacingXLarge);
		txt.setText(s.subSequence(0, s.length()));
		txt.setTypeface(Typeface.DEFAULT);
		Point padding = host.paddingBox;
		txt.setPadding(padding.x, padding.y, padding.x, padding.y);
		txt.setGravity(Gravity.CENTER);
		txt.setBackgroundDrawable(new PaintDrawable(Color.TRANSPARENT));
		g1.addView(txt);
		new LinearLayout(host.activity).setOrientation(LinearLayout.HORIZONTAL);
		Bitmap iconSet = host.primaryBitmap;
		Size iconSize = host.iconSize;
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (view.getId() == 1) {
					AdController.denyRateReward();
					sendRateStats(false);
					d.dismiss();
				} else if (view.getId() == 23) {
					AdController.grantRateReward();
					sendRateStats(true);
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=" + host.activity.getPackageName()));
						host.activity.startActivity(intent);
					} catch (Exception e) {}
					d.dismiss();
				}
			}
		};
		String rateLabel = replaceToken(options.strings.rateButton(), "\u0001", host.activity.getResources().getString(StringIds.appName));
		g1.addView(createButtonTile(host.activity, rateLabel, iconSet, iconSize, 23, 0, listener, Gravity.CENTER_VERTICAL),
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));
		g1.addView(createButtonTile(host.activity, options.strings.noThanksButton(), iconSet, iconSize, 1, 0, listener, Gravity.CENTER_VERTICAL),
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));
		ShadowContainer g2 = new ShadowContainer(host.activity, host) {

			@Override
			public boolean dispatchTouchEvent(MotionEvent event) {
				super.dispatchTouchEvent(event);
				return true;
			}
		};
		g2.addView(g1);
		g2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		LinearLayout g3 = new LinearLayout(host.activity) {

			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				if ((host.window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
					d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				} else {
					d.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			}
		};
		g3.setGravity(Gravity.CENTER);
		g3.addView(g2);
		d.setContentView(g3);
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				AdController.showInterstitialIfReady(true);
			}
		});
		return d;
	}

	public Dialog getSolutionConfirmDialog() {
		int style = (host.window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0 ? StringIds.stringId2 : StringIds.stringId3;
		final Dialog d = new Dialog(host.activity, style) {

			@Override
			public boolean dispatchKeyEvent(KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						dismiss();
					}
					return true;
				}
				return super.dispatchKeyEvent(event);
			}

			@Override
			public boolean dispatchTouchEvent(MotionEvent event) {
				if (!super.dispatchTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
					dismiss();
				}
				return true;
			}
		};
		LinearLayout g1 = new LinearLayout(host.activity);
		g1.setOrientation(LinearLayout.VERTICAL);
		String s = options.strings.solutionConfirmText();
		TextView txt = new TextView(host.activity);
		txt.setTextColor(Color.WHITE);
		txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, host.spacingXLarge);
		txt.setText(s.subSequence(0, s.length()));
		txt.setTypeface(Typeface.DEFAULT);
		Point padding = host.paddingBox;
		txt.setPadding(padding.x, padding.y, padding.x, padding.y);
		txt.setGravity(Gravity.CENTER);
		txt.setBackgroundDrawable(new PaintDrawable(Color.TRANSPARENT));
		g1.addView(txt);
		LinearLayout buttons = new LinearLayout(host.activity);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		Bitmap iconSet = host.primaryBitmap;
		Size iconSize = host.iconSize;
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (view.getId() == 1) {
					d.dismiss();
				} else if (view.getId() == 32) {
					d.dismiss();
					onChanged(32, null);
				}
			}
		};
		buttons.addView(createButtonTile(host.activity, options.strings.cancelButton(), iconSet, iconSize, 1, 0, listener, Gravity.CENTER),
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));
		buttons.addView(createButtonTile(host.activity, options.strings.showSolutionButton(), iconSet, iconSize, 32, 0, listener, Gravity.CENTER),
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));
		g1.addView(buttons, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ShadowContainer g2 = new ShadowContainer(host.activity, host) {

			@Override
			public boolean dispatchTouchEvent(MotionEvent event) {
				super.dispatchTouchEvent(event);
				return true;
			}
		};
		g2.addView(g1);
		g2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		LinearLayout g3 = new LinearLayout(host.activity) {

			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				if ((host.window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
					d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				} else {
					d.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			}
		};
		g3.setGravity(Gravity.CENTER);
		g3.addView(g2);
		d.setContentView(g3);
		return d;
	}

	public SoundPlayer getSound() {
		return sound;
	}

	public int getStateOnKeyDown() {
		return stateOnKeyDown;
	}

	public StatsDialog getStatisticsDialog() {
		return new StatsDialog(host.activity, this);
	}

	public String getVersion() {
		try {
			return host.activity.getPackageManager().getPackageInfo(host.activity.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public int getVersionCode() {
		int versionCode = 0;
		try {
			versionCode = host.activity.getPackageManager().getPackageInfo(host.activity.getPackageName(), 0).versionCode;
		} catch (Exception e) {}
		return versionCode;
	}

	public Dialog createUpdateDialog(String version, final boolean mandatory, final String url) {
		int style = (host.window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0 ? StringIds.stringId2 : StringIds.stringId3;
		final Dialog d = new Dialog(host.activity, style) {

			@Override
			public boolean dispatchKeyEvent(KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_UP && !mandatory) {
						dismiss();
					}
					return true;
				}
				return super.dispatchKeyEvent(event);
			}

			@Override
			public boolean dispatchTouchEvent(MotionEvent event) {
				if (!super.dispatchTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP && !mandatory) {
					dismiss();
				}
				return true;
			}
		};
		LinearLayout g1 = new LinearLayout(host.activity);
		g1.setOrientation(LinearLayout.VERTICAL);
		LabelSet strings = options.strings;
		String s;
		if (mandatory) {
			s = strings.mandatoryUpdateText();
		} else {
			s = strings.optionalUpdateText();
		}
		TextView txt = new TextView(host.activity);
		txt.setTextColor(Color.WHITE);
		txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, host.spacingXLarge);
		txt.setText(s.subSequence(0, s.length()));
		txt.setTypeface(Typeface.DEFAULT);
		Point padding = host.paddingBox;
		txt.setPadding(padding.x, padding.y, padding.x, padding.y);
		txt.setGravity(Gravity.CENTER);
		txt.setBackgroundDrawable(new PaintDrawable(Color.TRANSPARENT));
		g1.addView(txt);
		LinearLayout buttons = new LinearLayout(host.activity);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		Bitmap iconSet = host.primaryBitmap;
		Size iconSize = host.iconSize;
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (view.getId() == 1) {
					d.dismiss();
				} else if (view.getId() == 2) {
					d.dismiss();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					host.activity.startActivity(intent);
					if (mandatory) {
						host.activity.finish();
					}
				} else if (view.getId() == 3) {
					host.activity.finish();
				}
			}
		};
		if (mandatory) {
			buttons.addView(createButtonTile(host.activity, options.strings.exitButton(), iconSet, iconSize, 3, 0, listener, Gravity.CENTER),
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));
			buttons.addView(createButtonTile(host.activity, options.strings.updateButton(), iconSet, iconSize, 2, 0, listener, Gravity.CENTER),
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));
		} else {
			buttons.addView(createButtonTile(host.activity, options.strings.laterButton(), iconSet, iconSize, 1, 0, listener, Gravity.CENTER),
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));
			buttons.addView(createButtonTile(host.activity, options.strings.updateButton(), iconSet, iconSize, 2, 0, listener, Gravity.CENTER),
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));
		}
		g1.addView(buttons, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ShadowContainer g2 = new ShadowContainer(host.activity, host) {

			@Override
			public boolean dispatchTouchEvent(MotionEvent event) {
				super.dispatchTouchEvent(event);
				return true;
			}
		};
		g2.addView(g1);
		g2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		LinearLayout g3 = new LinearLayout(host.activity) {

			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				if ((host.window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
					d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				} else {
					d.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			}
		};
		g3.setGravity(Gravity.CENTER);
		g3.addView(g2);
		d.setContentView(g3);
		return d;
	}

	@Override
	public void onDestroyGl() {
		board.releaseGl();
	}

	public int loadFromStore() {
		int result = 0;
		try {
			FileInputStream stream = host.activity.openFileInput("SpiderStore");
			try {
				DataInputStream in = new DataInputStream(stream);
				int version = in.readInt();
				if (version < 4) {
					return 0;
				}
				options.read(in, version);
				result = 1;
				if (in.readBoolean()) {
					game.load(in, version);
					saveState();
					result = 2;
				}
				in.close();
			} finally {
				stream.close();
			}
			return result;
		} catch (Exception e) {}
		return result;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		board.onDrawFrame(gl);
		if (firstFrame) {
			// Remove the placeholder content once the board has been drawn.
			post(new Runnable() {

				@Override
				public void run() {
					((FrameLayout) getParent()).removeViewAt(1);
				}
			});
			firstFrame = false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (board.getTaskQueue().isRunning()) {
			return true;
		}
		stateOnKeyDown = game.getState();
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handleBack();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return false;
		}
		controlType = 0;
		handleKey(keyCode);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (board.getTaskQueue().isRunning()) {
			board.flushQueue();
			return true;
		}
		return keyCode != KeyEvent.KEYCODE_MENU;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		host.setSize(w, h);
		board.matchSize(w, h);
		if (currentDialog != null) {
			if (currentDialog instanceof StatsDialog) {
				((StatsDialog) currentDialog).reapplyTheme();
			}
			if (currentDialog instanceof OptionsDialog) {
				((OptionsDialog) currentDialog).relayout();
			}
			if (currentDialog instanceof HelpDialog) {
				((HelpDialog) currentDialog).relayout();
			}
		}
		if (host.statusBarMode != 2 && !host.isMultiWindow()) {
			int mode = host.statusBarMode;
			if (mode == 0) {
				host.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else if (mode == 1 && w < h) {
				host.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				host.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		} else {
			host.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		board.onSurfaceChanged(gl, width, height);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		board.onSurfaceCreated(gl, config);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		controlType = 1;
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if (board.getTaskQueue().isRunning()) {
			// Keep at most the press and the latest event to replay after the animation.
			if (action == MotionEvent.ACTION_DOWN) {
				pendingEvents.setSize(0);
				pendingEvents.add(MotionEvent.obtain(event));
				multiTouchActive = false;
			} else if (action == MotionEvent.ACTION_UP) {
				if (pendingEvents.size() > 0) {
					pendingEvents.setSize(1);
					pendingEvents.add(MotionEvent.obtain(event));
				}
				multiTouchActive = false;
			} else if (action == MotionEvent.ACTION_MOVE) {
				if (pendingEvents.size() == 1) {
					pendingEvents.add(MotionEvent.obtain(event));
				} else if (pendingEvents.size() == 2) {
					pendingEvents.setSize(1);
					pendingEvents.add(MotionEvent.obtain(event));
				}
			} else if (action == MotionEvent.ACTION_CANCEL) {
				pendingEvents.setSize(0);
			} else if (action == MotionEvent.ACTION_POINTER_DOWN) {
				pendingEvents.setSize(0);
				multiTouchActive = true;
			} else if (action == MotionEvent.ACTION_POINTER_UP) {
				pendingEvents.setSize(0);
			}
			board.flushQueue();
			return true;
		}
		if (pendingEvents.size() > 0) {
			MotionEvent last = (MotionEvent) pendingEvents.lastElement();
			if (event.getEventTime() > last.getEventTime()) {
				pendingEvents.add(MotionEvent.obtain(event));
				return true;
			}
		}
		if (multiTouchActive) {
			if (action != MotionEvent.ACTION_DOWN) {
				if (action == MotionEvent.ACTION_UP) {
					multiTouchActive = false;
				}
				return true;
			}
			multiTouchActive = false;
		}
		int x = (int) event.getX();
		int y = (int) event.getY();
		if (action == MotionEvent.ACTION_DOWN) {
			pointerDownTime = System.currentTimeMillis();
			pointerPressed.x = x;
			pointerPressed.y = y;
			onPointerPressed(x, y);
			touchMode = 0;
		} else if (action == MotionEvent.ACTION_UP) {
			if (touchMode == 0) {
				onPointerReleased(x, y);
			}
			touchMode = 0;
		} else if (action == MotionEvent.ACTION_MOVE) {
			if (touchMode == 1 && event.getPointerCount() == 2) {
				if (System.currentTimeMillis() - pinchStartTime > 100L) {
					touchMode = 2;
					if (board.isDragging()) {
						sound.playForMode(2);
					}
					board.endDrag();
					board.setPaused(true);
					board.onMove(pointerPressed.x, pointerPressed.y);
					board.renderFrame();
				}
			} else if (touchMode == 2 && event.getPointerCount() == 2) {
				float distance = pinchDistance(event);
				if (distance > 10.0F) {
					float change = (distance - pinchStartDistance) / host.size.width;
					board.setScale(pinchStartScale + change);
				}
			} else if (touchMode == 0) {
				onPointerDragged(x, y);
			}
		} else if (action == MotionEvent.ACTION_CANCEL) {
			if (board.isDragging()) {
				sound.playForMode(2);
			}
			board.endDrag();
			board.setPaused(true);
			board.onMove(pointerPressed.x, pointerPressed.y);
			board.renderFrame();
		} else if (action == MotionEvent.ACTION_POINTER_DOWN) {
			if (event.getPointerCount() == 2) {
				pinchStartDistance = pinchDistance(event);
				pinchStartTime = System.currentTimeMillis();
				if (pinchStartDistance > 10.0F) {
					touchMode = 1;
					pinchStartScale = board.getScale();
				}
			}
		} else if (action == MotionEvent.ACTION_POINTER_UP) {
			if (touchMode == 2) {
				touchMode = 3;
			} else {
				touchMode = 0;
			}
		}
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		handleWindowFocus(hasWindowFocus);
	}

	public boolean handleBack() {
		if (game.getState() == 0) {
			String model = Build.MODEL;
			if ((model != null) && (model.equals("Nexus One"))) {
				host.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			host.activity.finish();
		} else {
			undoLastMove(false);
		}
		return true;
	}

	public void onActivityPause() {
		if (container.isDrawerOpen()) {
			container.setDrawerOpen(false);
		}
		scheduleIdleTask(true);
		board.cancelMoves();
		saveToStore();
		onPause();
		board.onStop();
		AdController.resetAds();
	}

	public void onPointerPressed(int x, int y) {
		int state = game.getState();
		if (state != 0 && state != 1 && state != 2) {
			return;
		}
		if (state == 1) {
			int pile = board.pickAt(x, y, true);
			if (pile == 100) {
				board.setPaused(true);
				board.renderFrame();
				return;
			}
			int next = findNextPlayable(pile, pile + 1, 1);
			if (next != 100) {
				board.setState(next);
				board.setPaused(false);
				board.onTouchDown(x, y);
				board.renderFrame();
			} else {
				board.setPaused(true);
				board.renderFrame();
			}
		}
	}

	public void onPointerDragged(int x, int y) {
		Point pressed = getPointerPressedPoint();
		int pile = board.pickAt(pressed.x, pressed.y, true);
		if (pile != 100) {
			if (game.getPiles().get(pile).size() > 0 && pile >= 2 && (Math.abs(x - pressed.x) > host.density * 5.0F
					|| Math.abs(y - pressed.y) > host.density * 5.0F)) {
				board.onScroll(x, y);
			} else {
				board.endDrag();
				board.renderFrame();
			}
		} else {
			board.endDrag();
		}
	}

	public void onPointerReleased(int x, int y) {
		board.endDrag();
		final int state = game.getState();
		final int source = game.getSourcePile();
		int type = game.getPiles().get(board.getState()).getType();
		if (state == 0) {
			if (System.currentTimeMillis() - getPointerPressedTime() < 350L) {
				onSelectAction(false);
			}
		} else if (state == 1) {
			int selected = board.getState();
			int releasePile = board.pickAt(x, y, false);
			Point pressed = getPointerPressedPoint();
			int pressPile = board.pickAt(pressed.x, pressed.y, true);
			if (pressPile != 100) {
				Pile pile = game.getPiles().get(pressPile);
				if (pile.getType() != 1 && pile.size() == 0) {
					pressPile = 100;
				}
			}
			if (pressPile == 100) {
				// A horizontal swipe outside the piles redoes or undoes a move; a short tap opens the menu.
				int dx = x - pressed.x;
				int dy = y - pressed.y;
				int min = Math.min(board.getViewWidth(), board.getViewHeight());
				if (Math.abs(dx) > min / 5 && Math.abs(dy * 100 / dx) < 60) {
					if (System.currentTimeMillis() - getPointerPressedTime() < 500L) {
						if (dx > 0) {
							autoPlayNext(false, false);
						} else {
							undoLastMove(false);
						}
					}
				} else if (System.currentTimeMillis() - pointerDownTime < 300L && Math.abs(y - pointerPressed.y) < 15
						&& !container.isDrawerOpen()) {
					container.setDrawerOpenIfAllowed(true);
				}
				return;
			}
			if (releasePile == 100) {
				board.setPaused(true);
				board.onMove(pressed.x, pressed.y);
				board.renderFrame();
				sound.playForMode(2);
				return;
			}
			if (pressPile != selected) {
				board.setState(pressPile);
				type = game.getPiles().get(pressPile).getType();
				selected = pressPile;
			}
			if (selected == releasePile) {
				if (releasePile == board.pickAt(x, y, true) && System.currentTimeMillis() - getPointerPressedTime() < 300L) {
					if (type != 1 || game.getPiles().get(selected).size() <= 0) {
						tryPlayPile(false);
						return;
					}
					Deck deck = game.getDeck();
					boolean found = false;
					do {
						game.selectCards(selected, false, true, true);
						Pile hand = game.getHand();
						Card target = board.getFocusedCard();
						for (int k = 0; k < hand.size(); k++) {
							if (deck.getCard(hand.cardAt(k)).equals(target)) {
								found = true;
								break;
							}
						}
					} while (game.getState() != 1 && !found);
					if (!found) {
						game.selectCards(selected, false, false, true);
					}
					if (game.getState() != 1) {
						board.markPileDirty(selected);
						board.setPaused(true);
						board.onMove(pressed.x, pressed.y);
						board.renderFrame();
						sound.playForMode(1);
					}
				}
				if (game.getState() == 1) {
					board.setPaused(true);
					board.onMove(pressed.x, pressed.y);
					board.renderFrame();
					if (pressPile != 100 && game.getPiles().get(pressPile).size() > 0) {
						sound.playForMode(2);
					}
				}
			} else if (type != 0) {
				if (game.getPiles().get(selected).size() == 0 && game.getHand().size() == 0) {
					board.setPaused(true);
					board.renderFrame();
					return;
				}
				int target;
				if (releasePile == 0 || game.getPiles().get(releasePile).size() != 0 || game.getPiles().get(releasePile + 10).size() != 0) {
					for (target = 100; target == 100; target = findNextPlayable(releasePile, releasePile + 1, 1)) {
						game.selectCards(selected, false, true, true);
						if (game.getHand().size() == 0) {
							target = 100;
							break;
						}
					}
				} else {
					int wanted = game.countSelected(selected) + 1;
					if (wanted == game.getPiles().get(selected).size() + game.getPiles().get(selected + 10).size()) {
						Deck deck = game.getDeck();
						boolean found = false;
						while (true) {
							game.selectCards(selected, false, true, true);
							Pile hand = game.getHand();
							Card targetCard = board.getFocusedCard();
							for (int k = 0; k < hand.size(); k++) {
								if (deck.getCard(hand.cardAt(k)).equals(targetCard)) {
									found = true;
									break;
								}
							}
							if (game.getState() == 1 || found) {
								if (!found) {
									game.selectCards(selected, false, false, true);
								}
								if (game.getState() != 1) {
									board.markPileDirty(selected);
									board.setPaused(true);
									board.onMove(pressed.x, pressed.y);
									board.renderFrame();
								}
								break;
							}
						}
					} else {
						while (wanted != game.getHand().size()) {
							game.selectCards(selected, false, true, true);
						}
					}
					target = findNextPlayable(releasePile, releasePile + 1, 1);
				}
				board.markPileDirty(selected);
				final int stateAfter = game.getState();
				if (target != 100) {
					final int destination = target;
					final int origin = selected;
					AnimationDriver.Listener listener = new AnimationDriver.Listener() {

						@Override
						public void onStart(AnimationDriver a) {
						}

						@Override
						public void onEnd(AnimationDriver a) {
							board.setState(destination);
							if (stateAfter == 2) {
								board.markPileDirty(origin);
								board.markPileDirty(destination);
							}
							finishMove();
						}
					};
					if (options.confirmMoves) {
						board.runFlipAnimation(selected, target, false, listener);
					} else {
						sound.playForMode(2);
						listener.onEnd(null);
					}
				} else {
					board.setPaused(true);
					board.onMove(pressed.x, pressed.y);
					board.renderFrame();
					sound.playForMode(2);
				}
			} else {
				board.setPaused(true);
				board.renderFrame();
			}
		} else if (state == 2) {
			if (board.pickAt(x, y, false) == source) {
				if (type == 1) {
					tryPlayPile(false);
					if (game.getState() == 2) {
						sound.playForMode(1);
					} else {
						sound.playForMode(2);
					}
					if (game.getState() == 1) {
						board.setPaused(true);
						board.renderFrame();
					}
				} else {
					finishMove();
					sound.playForMode(2);
				}
			} else {
				int released = board.pickAt(x, y, false);
				final int target = findNextPlayable(released, released + 1, 1);
				if (target != 100) {
					AnimationDriver.Listener listener = new AnimationDriver.Listener() {

						@Override
						public void onStart(AnimationDriver a) {
						}

						@Override
						public void onEnd(AnimationDriver a) {
							board.setState(target);
							if (state == 2) {
								board.markPileDirty(source);
								board.markPileDirty(target);
							}
							finishMove();
						}
					};
					if (options.confirmMoves) {
						board.runFlipAnimation(source, target, false, listener);
					} else {
						sound.playForMode(2);
						listener.onEnd(null);
					}
				} else if (board.pickAt(x, y, false) != 100) {
					undoLastMove(false);
				}
			}
		}
	}

	private class HelpDialog extends Dialog implements View.OnClickListener {
		private final ButtonPanel panel;
		private final WebView webView;

		public HelpDialog(Context context) {
			super(context, StringIds.helpDialog);
			ButtonPanel titledPanel = new ButtonPanel(host.activity, host, options.strings.helpTitle());
			titledPanel.setBackgroundDrawable(host.backgroundDrawable);
			titledPanel.addButton(host.activity, "", 1, 0, this);
			titledPanel.addTrailingButton(host.activity, "", 11, 0, null);
			titledPanel.setCommandListener(SpiderView.this);
			panel = titledPanel;
			WebView view = host.createWebView(context);
			view.loadUrl(options.strings.helpUrl());
			view.setBackgroundColor(Color.TRANSPARENT);
			view.setId(62000);
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			view.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (url.indexOf("mailto:") != -1) {
						String address = url.indexOf('?') != -1 ? url.substring(0, url.indexOf('?')) : url;
						Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(address));
						intent.putExtra(Intent.EXTRA_SUBJECT, options.strings.feedbackSubject());
						host.activity.startActivity(Intent.createChooser(intent, options.strings.shareChooserTitle()));
					} else if (url.indexOf("privacy") != -1) {
						if (host.needsRefresh) {
							return false;
						}
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("http://www.game-vendor.example/privacy"));
						host.activity.startActivity(intent);
					}
					return true;
				}
			});
			webView = view;
			webView.getSettings().setDefaultFontSize(host.spacingMedium);
			host.setupLayer(webView);
			panel.setContent(webView);
			setContentView(panel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		// Places the dialog exactly over the game view.
		private void positionOverView() {
			int[] location = new int[2];
			if (!host.isMultiWindow()) {
				SpiderView.this.getLocationOnScreen(location);
			} else {
				SpiderView.this.getLocationInWindow(location);
			}
			WindowManager.LayoutParams attributes = getWindow().getAttributes();
			attributes.width = SpiderView.this.getWidth();
			attributes.height = SpiderView.this.getHeight();
			attributes.x = location[0];
			attributes.y = location[1];
			attributes.gravity = Gravity.LEFT | Gravity.TOP;
			attributes.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			getWindow().setAttributes(attributes);
		}

		public void relayout() {
			panel.setBackgroundDrawable(host.backgroundDrawable);
			positionOverView();
		}

		@Override
		public void onClick(View view) {
			if (view.getId() == 1) {
				if (webView.canGoBack()) {
					webView.goBack();
					return;
				}
				dismiss();
				onChanged(1, view);
			}
		}

		@Override
		protected void onStart() {
			positionOverView();
		}
	}

	private class IdleTimerTask extends TimerTask {
		@Override
		public void run() {
			int state = game.getState();
			if (game.isTimed() && idleTask == this && (state == 1 || state == 2)) {
				IdleTimerTask next = new IdleTimerTask();
				idleTask = next;
				game.tick();
				host.timer.schedule(next, 1000L);
				return;
			}
			if (idleTask == this) {
				idleTask = null;
			}
			cancel();
		}
	}

	private class WaitDialog extends Dialog implements View.OnClickListener {
		private Button cancelButton;

		public WaitDialog(Context context, int style, String text) {
			super(context, style);
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setGravity(Gravity.CENTER);
			TextView txt = new TextView(context);
			txt.setTextColor(Color.WHITE);
			txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, host.spacingXLarge);
			txt.setText(text.subSequence(0, text.length()));
			txt.setTypeface(Typeface.DEFAULT);
			Point padding = host.paddingBox;
			txt.setPadding(padding.x, padding.y, padding.x, padding.y);
			txt.setGravity(Gravity.CENTER);
			txt.setBackgroundDrawable(new PaintDrawable(Color.TRANSPARENT));
			layout.addView(txt);
			ViewGroup group = createButtonTile(context, null, host.primaryBitmap, host.iconSize, 34, 0, this, Gravity.CENTER);
			this.cancelButton = (Button) group.getChildAt(0);
			layout.addView(group, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			ShadowContainer frame = new ShadowContainer(context, host);
			frame.addView(layout);
			frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			LinearLayout wrapper = new LinearLayout(context) {

				@Override
				protected void onSizeChanged(int w, int h, int oldw, int oldh) {
					super.onSizeChanged(w, h, oldw, oldh);
					if ((host.window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
						WaitDialog.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					} else {
						WaitDialog.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
					}
				}
			};
			wrapper.setGravity(Gravity.CENTER);
			wrapper.addView(frame);
			setContentView(wrapper);
			setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					solverThread = null;
				}
			});
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			int action = event.getAction();
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				View button = cancelButton;
				if (button != null) {
					if (action == KeyEvent.ACTION_DOWN) {
						button.setPressed(true);
					} else if (action == KeyEvent.ACTION_UP) {
						button.setPressed(false);
						cancelButton.performClick();
					}
					return true;
				}
			}
			return super.dispatchKeyEvent(event);
		}

		@Override
		public void onClick(View view) {
			dismiss();
		}
	}
}
