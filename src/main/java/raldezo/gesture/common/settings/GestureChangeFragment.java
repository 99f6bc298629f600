/*
 * Runs a password keypad whose listener is chosen by mode: modes 0 and 1 verify or set the
 * password, and mode 2 just confirms it before leaving. A rejected retry may add a gesture button
 * in the corner. Tapping it opens a fullscreen gesture check in state 23 with request code 23, and
 * that check's OK result resets the keypad length and removes the button. A successful entry pops
 * the back stack and reports RESULT_OK to the target fragment under its request code. The sound
 * player a handler owns is released in onDestroyView.
 */
package raldezo.gesture.common.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.ActionMenuView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.util.SoundPlayer;
import com.utils.ViewUtils;
import raldezo.gesture.common.MainActivity;
import raldezo.gesture.common.R;
import raldezo.material.MenuUtils;
import raldezo.material.dialog.PasswordDialog;
import raldezo.material.setup.PasswordFragment;
import raldezo.password.KeypadController;

public final class GestureChangeFragment extends PasswordFragment {
	/**
	 * A null value means no gesture button is on screen, so the same field is used as the "already
	 * shown" flag.
	 */
	private View gestureButton;

    /**
     * Static, so it reaches a context through the player rather than an outer fragment. The player
     * is null when sound is off.
     */
    private abstract static class PasswordHandlerBase implements KeypadController.InputListener {
        SoundPlayer player;

        public PasswordHandlerBase(Context context) {
            if(MainActivity.isSoundEnabled(context)) {
                player = new SoundPlayer(context);
            }
        }

        @Override
        public void onPasswordRejected(int mode) {
            if(player != null) {
                // The error sound is looked up through the player's own context because this
                // static class has no fragment to ask.
                player.play(MainActivity.getErrorSound(player.context));
            }
        }
    }

	private final class PasswordHandler extends PasswordHandlerBase {
		public PasswordHandler(Context context) {
            super(context);
		}

		@Override
		public final void onPasswordRejected(int mode) {
            super.onPasswordRejected(mode);
			// Only a rejection in RETRY mode adds the fallback, and the null check keeps it to one
			// button however many times the entry fails.
			if(mode == KeypadController.Mode.RETRY) {
				if(gestureButton == null) {
                    if (MainActivity.isGestureEnabled(getActivity())) {
					    addGestureButton();
                    }
				}
			}
		}

		@Override
		public final void onPasswordEntered(String password, int mode) {
			if(mode == KeypadController.Mode.VERIFY) {
				// The password is stored first, then the screen is popped, and only then is the
				// target told; the target gets no data, just RESULT_OK.
				PasswordDialog.setPassword(getActivity(), password);
				getActivity().onBackPressed();
				Fragment target = getTargetFragment();
				if(target != null) {
					target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
				}
			} else if(mode == KeypadController.Mode.RETRY) {
				// A correct retry makes the gesture fallback unneeded, so its button is taken
				// away.
				if(gestureButton != null) {
					removeGestureButton();
				}
			}
		}
	}

    private final class PasswordExitHandler extends PasswordHandlerBase {
        public PasswordExitHandler(Context context) {
            super(context);
        }

        @Override
        public final void onPasswordEntered(String password, int mode) {
            // Ignores both the password and the mode: any accepted entry ends the screen.
            getActivity().onBackPressed();
            Fragment target = getTargetFragment();
            if(target != null) {
                target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
            }
        }
    }

    /**
     * Uses the same "state" and "menu" argument keys as GestureFragment and returns the fragment
     * it was given, so a caller can set a target fragment either before or after this call.
     */
    public static PasswordFragment newInstance(int state, boolean showActions, PasswordFragment fragment) {
		Bundle args = new Bundle();
		args.putInt("state", state);
        args.putBoolean("menu", showActions);
		fragment.setArguments(args);
		return fragment;
	}

	private void addGestureButton() {
		gestureButton = addCornerImage((RelativeLayout)view.findViewById(R.id.root),
                MainActivity.isKeypadIconEnabled(view.getContext()), R.drawable.gesture);
		gestureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Request 23 matches state 23, whose handler pops the gesture screen and reports
                // RESULT_OK back here under code 23.
                GestureFragment fragment = GestureFragment
                        .newInstance(23, false, new FullscreenGestureFragment());
                fragment.setTargetFragment(GestureChangeFragment.this, 23);
                getFragmentManager().beginTransaction()
                        .replace(android.R.id.content, fragment)
                        .addToBackStack(null)
                        .commit();
            }
        });
    }

	private void removeGestureButton() {
		ViewUtils.removeFromParent(gestureButton);
		gestureButton = null;
	}

	@Override
	protected final KeypadController.InputListener getInputMode(int mode) {
		// Modes 0 and 1 share one handler; any other mode returns no listener, which onDestroyView
		// allows for.
		if(mode == 0 || mode == 1) {
			return new PasswordHandler(getActivity());
        } else if(mode == 2) {
            return new PasswordExitHandler(getActivity());
		} else {
            return null;
        }
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
		// The field outlives the old view, so a button shown before the view was rebuilt, for
		// example on return from the gesture screen, is added again to the new layout.
		if(gestureButton != null) {
			addGestureButton();
		}
        if(getArguments().getBoolean("menu")) {
            MenuUtils.inflateMenu((ActionMenuView) this.view.findViewById(R.id.settings),
                    R.menu.settings, new ActionMenuView.OnMenuItemClickListener() {
                        @Override
                        public final boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.settings) {
                                // The settings item opens a dialog built on this screen's keypad.
                                new PasswordDialog(getActivity(), getKeypad()).show();
                            }
                            return true;
                        }
                    });
        }
		return view;
	}
	
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 23 && resultCode == Activity.RESULT_OK) {
			// A verified gesture stands in for the password: the keypad is reset to the stored
			// password length and keeps its current listener.
			keypad.setLength(PasswordDialog.getPasswordLength(getActivity()), keypad.getListener());
			if(gestureButton != null) {
				removeGestureButton();
			}
		}
	}

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // The listener is null for states without a handler; the player is null when sound is off.
        PasswordHandlerBase editPasswordHandler = (PasswordHandlerBase) keypad.getListener();
        if(editPasswordHandler != null) {
            if(editPasswordHandler.player != null) {
                // Each handler owns its own player, so it has to be released here, when the view
                // goes away.
                editPasswordHandler.player.release();
            }
        }
    }
}
