/*
 * Records or verifies a drawn gesture, with the work chosen by the "state" argument. onCreateView
 * builds a GestureController over the layout and gives it a handler picked by state. The handlers
 * are inner classes that share the fragment's password button, preview and delete views. A
 * rejected gesture can add a password fallback button; it opens GestureChangeFragment in state 2
 * with request code 2, and that screen's OK result either resumes recording or finishes the
 * verification in onActivityResult. On success a handler pops the back stack and sends RESULT_OK
 * to the target fragment. Sound players are released in onDestroyView, and the temporary gesture
 * is cleared in onDestroy for the recording states.
 */
package raldezo.gesture.common.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.os.Bundle;
import android.support.v7.widget.ActionMenuView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.util.DimensionUtils;
import com.util.SoundPlayer;
import com.utils.ViewUtils;
import raldezo.common.utils.AppPreferences;
import raldezo.gesture.common.MainActivity;
import raldezo.gesture.common.R;
import raldezo.gesture.setup.GestureController;
import raldezo.gesture.setup.GestureManager;
import raldezo.material.MenuUtils;
import raldezo.material.preference.ColorPickerDialog;
import raldezo.material.setup.PasswordFragment;

public class GestureFragment extends Fragment implements View.OnClickListener {
    /**
     * A null value means the password fallback button is not on screen; the handlers check it so
     * they never add a second one.
     */
    private View                passwordButton;
    private View                rootView;
    private int                 state;
    /**
     * These three are package-private because the static createGesturePreview writes the preview
     * and delete views, and the color listener updates the controller's overlay.
     */
    GestureController           controller;
    ImageView                   gesturePreview;
    ImageView                   deleteButton;

    /** Turns the locker off once the gesture is verified */
    public final class ExitGestureHandler extends GestureHandlerBase {
        public ExitGestureHandler(Context context) {
            super(context);
        }

        /**
         * Shows the password fallback button once; the null check stops a second button on
         * repeated rejections.
         */
        @Override public final void onGestureRejected(int mode) {
            super.onGestureRejected(mode);
            if(passwordButton == null) {
                addPasswordButton();
            }
        }

        @Override
        public final void onGestureResult(Gesture gesture, int mode) {
            // The locker is turned off before the screen is popped, so the target's
            // onActivityResult already sees the new setting.
            AppPreferences.setLockerEnabled(getActivity(), false);
            getActivity().onBackPressed();
            Fragment target = getTargetFragment();
            if (target != null) {
                target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
            }
        }
    }

    /**
     * Static, so any root view holding the title, subtitle and overlay ids can get a controller;
     * the overlay starts in the stored gesture color.
     */
    public static GestureController createController(View rootView) {
        TextView title = (TextView) rootView.findViewById(R.id.title);
        TextView subtitle = (TextView) rootView.findViewById(R.id.subtitle);
        GestureOverlayView gestureOverlay = (GestureOverlayView) rootView.findViewById(
                R.id.gestures_overlay);
        gestureOverlay.setGestureColor(MainActivity.getGestureColor(rootView.getContext()));
        return new GestureController(title, subtitle, gestureOverlay);
    }

    /** Base class for handling callbacks from gesture controller */
    protected abstract class GestureHandlerBase implements GestureController.GestureCallback {
        /**
         * Left null when sound is off; both onGestureRejected and release check for that.
         */
        private SoundPlayer player;

        public GestureHandlerBase(Context context) {
            if(MainActivity.isSoundEnabled(context)) {
                player = new SoundPlayer(context);
            }
        }

        @Override
        public void onGestureRejected(int mode) {
            if(player != null) {
                // Because this is an inner class, the sound is resolved through the outer
                // fragment's activity.
                player.play(MainActivity.getErrorSound(getActivity()));
            }
        }

        /**
         * Called from onDestroyView to stop the player. It does nothing when the player was never
         * created.
         */
        public void release() {
            if(player != null) {
                player.release();
            }
        }
    }

    /** Disable gesture mode */
    public final class ClearGestureHandler extends GestureHandlerBase {
        public ClearGestureHandler(Context context) {
            super(context);
        }

        @Override public final void onGestureRejected(int mode) {
            super.onGestureRejected(mode);
            // Unlike the edit handler, this one adds the fallback button whatever the rejection
            // mode.
            if(passwordButton == null) {
                addPasswordButton();
            }
        }

        @Override
        public final void onGestureResult(Gesture gesture, int mode) {
            // Turns gestures off before the screen is popped; the settings screen then unchecks
            // its box when it sees request 21 come back OK.
            MainActivity.disableGesture(getActivity());
            getActivity().onBackPressed();
            Fragment target = getTargetFragment();
            if (target != null) {
                target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
            }
        }
    }

    /** Verify gesture mode */
    public final class PopGestureHandler extends GestureHandlerBase {
        public PopGestureHandler(Context context) {
            super(context);
        }

        @Override
        public final void onGestureResult(Gesture gesture, int mode) {
            // This handler does not override onGestureRejected, so a failed attempt only plays the
            // error sound and shows no password button.
            getActivity().onBackPressed();
            Fragment target = getTargetFragment();
            if (target != null) {
                target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
            }
        }
    }

    /** Edit gestures modes */
    protected final class EditGestureHandler extends GestureHandlerBase {
        public EditGestureHandler(Context context) {
            super(context);
        }

        @Override public final void onGestureRejected(int mode) {
            super.onGestureRejected(mode);
            // Only a failed retry offers the password fallback; other rejections just play the
            // sound.
            if(mode == GestureController.Mode.RETRY) {
                if(passwordButton == null) {
                    addPasswordButton();
                }
            }
        }

        @Override
        public final void onGestureResult(Gesture gesture, int mode) {
            // VERIFY saves the gesture and leaves, RETRY success removes the fallback button, and
            // RECORD only shows a preview, so the screen stays open.
            if (mode == GestureController.Mode.VERIFY) {
                MainActivity.enableGesture(getActivity(), gesture);
                getActivity().onBackPressed();
                Fragment target = getTargetFragment();
                if (target != null) {
                    target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                }
            } else if(mode == GestureController.Mode.RETRY) {
                if(passwordButton != null) {
                    removePasswordButton();
                }
            } else if(mode == GestureController.Mode.RECORD) {
                createGesturePreview(GestureFragment.this, getActivity(), getDynamicLayout(),
                        gesture);
            }
        }
    }

    public static GestureFragment newInstance(int state, boolean showMenu, GestureFragment fragment) {
        Bundle args = new Bundle();
        args.putInt("state", state);
        args.putBoolean("menu", showMenu);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate so that onCreateView and onDestroy can both use the requested state.
        state = getArguments().getInt("state");
    }

    /** Get gesture dynamic root layout */
    final RelativeLayout getDynamicLayout() {
        // Looked up on each call, so it works only while rootView is inflated.
        return (RelativeLayout) rootView.findViewById(R.id.dynamic);
    }

    /** Add password button */
    private void addPasswordButton() {
        passwordButton = PasswordFragment.addCornerImage( getDynamicLayout(),
                MainActivity.isKeypadIconEnabled(rootView.getContext()), R.drawable.password);
        passwordButton.setOnClickListener(this);
    }

    /** Remove password button */
    private void removePasswordButton() {
        ViewUtils.removeFromParent(passwordButton);
        passwordButton = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 2 is the password fallback. In state 1 a correct password replaces the gesture
        // check, so recording starts at once with the same callback. States 21 and 24 feed a null
        // gesture as a VERIFY result; their handlers never read the gesture.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            if (state == 1) {
                controller.startRecording(controller.getCallback());
                if (passwordButton != null) {
                    removePasswordButton();
                }
            } else if(state == 21 || state == 24) {
                controller.getCallback().onGestureResult(null, GestureController.Mode.VERIFY);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.gesture_fragment, container, false);

        Activity activity = getActivity();
        View root = rootView.findViewById(R.id.root);
        // The controller is built from the inner root view, not from the inflated view itself.
        controller = createController(root);

        // State 0 records a new gesture. State 1 verifies the current one, then records. State
        // 21 verifies then clears, 23 verifies only, and 24 verifies then turns
        // the locker off. Any other state leaves no callback.
        if (state == 0) {
            controller.startRecording(new EditGestureHandler(activity));
        } else if(state == 1) {
            EditGestureHandler handler = new EditGestureHandler(activity);
            // Recording begins once the current gesture is verified, or in onActivityResult after
            // request 2 returns RESULT_OK.
            controller.state = controller.new RetryState(handler);
        } else if(state == 21) {
            controller.startVerifying(new ClearGestureHandler(activity));
        } else if(state == 23) {
            controller.startVerifying(new PopGestureHandler(activity));
        } else if(state == 24) {
            controller.startVerifying(new ExitGestureHandler(activity));
        }

        // The field keeps its value when the view is rebuilt, so a fallback button shown before is
        // added again to the new layout.
        if (passwordButton != null) {
            addPasswordButton();
        }

        boolean showActions = getArguments().getBoolean("menu");
        if(showActions) {
            MenuUtils.inflateMenu((ActionMenuView)rootView.findViewById(R.id.settings),
                    R.menu.gesture, new ActionMenuView.OnMenuItemClickListener() {
                        @Override
                        public final boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.gesture_color) {
                                ColorPickerDialog colorPickerDialog = new
                                        ColorPickerDialog(getActivity(),
                                        MainActivity.getGestureColor(getActivity()));
                                colorPickerDialog.setTitle(R.string.gesture_color);
                                colorPickerDialog.listener = new ColorPickerDialog
                                        .OnColorChangedListener() {
                                    @Override
                                    public final void onColorChanged(int color) {
                                        MainActivity.setGestureColor(getActivity(), color);
                                        // The color is saved and also applied to the live overlay,
                                        // so the next stroke uses it without rebuilding the view.
                                        controller.overlay.setGestureColor(color);
                                    }
                                };
                                colorPickerDialog.show();
                            }
                            return true;
                        }
                    });
        }

        return rootView;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // Each handler created in onCreateView extends GestureHandlerBase, so the cast holds; for
        // a state with no handler the callback is null.
        GestureHandlerBase callback = (GestureHandlerBase) controller.getCallback();
        if(callback != null) {
            callback.release();
        }
    }

    public static void createGesturePreview(GestureFragment fragment, Activity context,
                                            RelativeLayout container, final Gesture gesture) {
        // The preview is 48dp square with 8dp padding in the bitmap; the delete icon is half that
        // size.
        final int size = (int)DimensionUtils.toPixels(48.0f, TypedValue.COMPLEX_UNIT_DIP, context);
        final int padding = (int)DimensionUtils.toPixels(8.0f, TypedValue.COMPLEX_UNIT_DIP, context);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        fragment.gesturePreview = new ImageView(context);
        // Given a fixed id so the delete icon's RIGHT_OF and ALIGN_TOP rules can refer to it.
        fragment.gesturePreview.setId(R.id.tmp);
        fragment.gesturePreview.setImageBitmap(gesture.toBitmap(size, size, padding,
                MainActivity.getGestureColor(context)));
        container.addView(fragment.gesturePreview, params);

        params = new RelativeLayout.LayoutParams(size / 2, size / 2);
        params.addRule(RelativeLayout.RIGHT_OF, fragment.gesturePreview.getId());
        params.addRule(RelativeLayout.ALIGN_TOP, fragment.gesturePreview.getId());
        // Centers the half-size icon against the preview: with size 96 px, the icon is 48 and the
        // top margin is (96 - 48) / 2 = 24.
        params.topMargin = (size - size / 2) / 2;
        fragment.deleteButton = new ImageView(context);
        fragment.deleteButton.setImageResource(R.drawable.delete);
        // The fragment itself handles the tap, and onClick tells it apart from the password button
        // by reference.
        fragment.deleteButton.setOnClickListener(fragment);
        container.addView(fragment.deleteButton, params);
    }

    @Override
    public void onClick(View v) {
        if(v == passwordButton) {
            // Opens the password screen in state 2, without its menu, whose handler reports
            // RESULT_OK with request code 2 back here.
            GestureChangeFragment fragment = new GestureChangeFragment();
            fragment.setTargetFragment(GestureFragment.this, 2);
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, GestureChangeFragment
                            .newInstance(2, false, fragment))
                    .addToBackStack(null)
                    .commit();
        } else if(v == deleteButton) {
            // Both views are removed and the fields cleared, then recording starts again with the
            // same callback so a new gesture can be drawn.
            RelativeLayout parent = (RelativeLayout) deleteButton.getParent();
            parent.removeView(deleteButton);
            parent.removeView(gesturePreview);
            deleteButton = null;
            gesturePreview = null;
            controller.startRecording(controller.getCallback());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // States 0 and 1 record, so the temporary gesture is dropped whether it was saved or
        // abandoned.
        if(state == 0 || state == 1) {
            GestureManager.clearTempGesture(getActivity());
        }
    }
}
