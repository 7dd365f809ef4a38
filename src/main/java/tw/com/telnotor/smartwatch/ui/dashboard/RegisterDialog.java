/*
 * Collects email, password, gender, birthday, height, weight, a step goal and a watch nickname,
 * checks each field as it is typed, and sends the profile to the server. Each text field has a
 * watcher that sets or clears that field's error, and onRegisterClicked reads those errors instead
 * of re-checking the text. The birthday is kept as a Calendar tag on birthdayText and is edited
 * through a date picker that refuses future dates. A device listener, active from onStart to
 * onStop, closes the form when the device reports a gender.
 */
package tw.com.telnotor.smartwatch.ui.dashboard;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.telnotor.smartwatch.binding.DialogWatchFirstTimeSetupBinding;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.SmartWatchDevice;
import tw.com.telnotor.smartwatch.foxter.R;
import tw.com.telnotor.smartwatch.helpers.ApiClient;
import tw.com.telnotor.smartwatch.helpers.SimpleTextWatcher;
import tw.com.telnotor.smartwatch.ui.BaseDeviceFragment;

/**
 * First-time setup form. It registers the user through ApiClient with a PUT and calls dismiss() once the
 * request succeeds or the device reports a gender other than -1.
 */
public class RegisterDialog extends BaseDeviceFragment {
    /**
     * Set in onCreateView. The watchers, click handlers and picker all read it.
     */
    private DialogWatchFirstTimeSetupBinding binding;

    /**
     * Built in onAttach, which runs before onCreateView first formats the birthday. The same
     * pattern displays the date, parses it back, and formats the birthday value sent to the
     * server.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Created on the first gender error and reused on later taps.
     */
    private AccelerateInterpolator interpolator;

    private static int toIntOrMinusOne(final long id) {
        // A Spinner reports Long.MIN_VALUE (AdapterView.INVALID_ROW_ID) when no row is selected.
        // That maps to -1, the same value as the hidden row's id, and ids 0 and 1 pass through as
        // ints.
        return id == Long.MIN_VALUE ? -1 : (int) id;
    }

    /**
     * Examples: 0 gives 0, 1 gives 1, -1 gives 2 (the hidden row).
     */
    private static int spinnerIndex(final int gender) {
        // Adding 3 keeps the dividend non-negative for -1, since Java's % keeps the sign of the
        // left operand.
        return (gender + 3) % 3;
    }

    public static RegisterDialog newInstance(final String btAddress) {
        final RegisterDialog dialog = new RegisterDialog();
        // Retained across configuration changes and not cancelable by back or outside touch, so it
        // closes through dismiss(): the cancel button, a confirmed registration, or a gender
        // event.
        dialog.setRetainInstance(true);
        dialog.setStyle(STYLE_NO_TITLE, R.style.Theme_AppCompat_Dialog_Alert);
        dialog.setCancelable(false);

        Bundle args = new Bundle(1);
        args.putString(BluetoothDevice.EXTRA_DEVICE, btAddress);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DialogWatchFirstTimeSetupBinding.inflate(inflater, container, false);
        binding.setViewModel(this);

        final ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(getContext(), R.layout.item_gender, android.R.id.text1, getResources().getStringArray(R.array.genders)) {
            // Item ids by position. getCount hides the last string of R.array.genders, so only
            // positions 0 and 1 (ids 0 and 1) can be selected. Math.max keeps an empty array at a
            // count of 0.
            final int[] values = new int[]{0, 1, -1};

            @Override
            public int getCount() {
                return Math.max(0, super.getCount() - 1);
            }

            @Override
            public long getItemId(int position) {
                // The position comes from the adapter, and the values array gives the id that
                // onRegisterClicked turns into the gender parameter.
                return values[position];
            }
        };
        genderAdapter.setDropDownViewResource(R.layout.item_gender_dropdown);
        binding.spinnerGender.setAdapter(genderAdapter);

        final SimpleTextWatcher emailWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // matches() tests the whole text, so an empty field fails and a new form starts
                // with an email error.
                binding.textEmail.setError(Patterns.EMAIL_ADDRESS.matcher(s.toString()).matches() ? null : getString(R.string.dialog_oobe_error_email));
            }
        };
        final SimpleTextWatcher passwordWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // An empty password is an error; any other text passes. The confirmation is
                // checked again, as it must match the password as it is now.
                binding.textPassword.setError(s.toString().equals("") ? getString(R.string.dialog_oobe_error_password) : null);
                binding.textConfirmPassword.setError(s.toString().equals(binding.textConfirmPassword.getText().toString()) ? null : getString(R.string.dialog_oobe_error_password_confirm));
            }
        };
        final SimpleTextWatcher passwordConfirmWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Runs when the confirmation is typed; the password watcher covers the other
                // direction.
                binding.textConfirmPassword.setError(s.toString().equals(binding.textPassword.getText().toString()) ? null : getString(R.string.dialog_oobe_error_password_confirm));
            }
        };
        final SimpleTextWatcher weightWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Any text Float.parseFloat accepts clears the error, for example "72.5".
                    // Empty text throws and sets it. The value is parsed again in
                    // onRegisterClicked.
                    Float.parseFloat(s.toString());
                    binding.textWeight.setError(null);
                } catch (NumberFormatException ignored) {
                    binding.textWeight.setError(getString(R.string.dialog_oobe_error_weight));
                }
            }
        };
        final SimpleTextWatcher heightWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Same rule as weight: parseable text clears the error and empty text sets it.
                    Float.parseFloat(s.toString());
                    binding.textHeight.setError(null);
                } catch (NumberFormatException ignored) {
                    binding.textHeight.setError(getString(R.string.dialog_oobe_error_height));
                }
            }
        };
        final SimpleTextWatcher goalWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Integer.parseInt takes whole numbers only, so "8000" passes, "0" fails the
                    // test below, and "8000.5" throws.
                    final int value = Integer.parseInt(s.toString());
                    if (value > 0)
                        binding.textGoals.setError(null);
                    else
                        binding.textGoals.setError(getString(R.string.dialog_oobe_error_goals));
                } catch (NumberFormatException ignored) {
                    binding.textGoals.setError(getString(R.string.dialog_oobe_error_goals));
                }
            }
        };

        // The watchers are attached before the setText calls below, so filling textGoals already
        // runs its watcher once.
        binding.textEmail.addTextChangedListener(emailWatcher);
        binding.textPassword.addTextChangedListener(passwordWatcher);
        binding.textConfirmPassword.addTextChangedListener(passwordConfirmWatcher);
        binding.textWeight.addTextChangedListener(weightWatcher);
        binding.textHeight.addTextChangedListener(heightWatcher);
        binding.textGoals.addTextChangedListener(goalWatcher);
        // Preselects the device's stored gender; spinnerIndex maps -1 to position 2.
        binding.spinnerGender.setSelection(spinnerIndex(getDevice().getGender()));
        // The device name appears only as a hint, and the display name, if any, becomes the
        // editable text.
        binding.textDeviceNickname.setHint(getDevice().getName());
        binding.textDeviceNickname.setText(getDevice().getDisplayName());

        Calendar birthday = Calendar.getInstance();
        birthday.setTime(getDevice().getBirthday());
        // The birthday Calendar is kept as a tag on birthdayText, which shows it formatted.
        // showBirthdayPicker and onRegisterClicked both read this tag.
        binding.birthdayText.setText(dateFormat.format(birthday.getTime()));
        binding.birthdayText.setTag(R.id.tag_birthday, birthday);

        // Weight and height show the device's values only as hints. The fields start empty, so
        // their watchers mark them as errors until the user types.
        binding.textWeight.setHint(getString(R.string.tab_health_profile_body_measurements_text_weight, getDevice().getWeight()));
        binding.textHeight.setHint(getString(R.string.tab_health_profile_body_measurements_text_height, getDevice().getHeight()));
        binding.textGoals.setText(String.valueOf(getDevice().requestStepGoal()));

        // run single-time
        emailWatcher.afterTextChanged(binding.textEmail.getText());
        // Running each watcher once puts the starting error state on every field, which
        // onRegisterClicked relies on because it checks getError() and not the text.
        passwordWatcher.afterTextChanged(binding.textPassword.getText());
        passwordConfirmWatcher.afterTextChanged(binding.textConfirmPassword.getText());
        weightWatcher.afterTextChanged(binding.textWeight.getText());
        heightWatcher.afterTextChanged(binding.textHeight.getText());
        goalWatcher.afterTextChanged(binding.textGoals.getText());

        return binding.getRoot();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // getString needs an attached Context, so the format is built here and not in a field
        // initializer.
        dateFormat = new SimpleDateFormat(getString(R.string.birthday_format), Locale.getDefault());
    }

    public void showBirthdayPicker(View view) {
        // Opens the picker at the date shown in birthdayText. A past pick updates this tagged
        // Calendar in place and re-displays it.
        final Calendar calendar = (Calendar) binding.birthdayText.getTag(R.id.tag_birthday);
        // scroll back to exact date
        try {
            // This writes into the tagged Calendar itself. If the shown text cannot be parsed with
            // the current pattern, the device's stored birthday is used instead.
            calendar.setTime(dateFormat.parse(binding.birthdayText.getText().toString()));
        } catch (Exception ignored) {
            calendar.setTime(getDevice().getBirthday());
        }

        final DatePickerDialog dialog = new DatePickerDialog(getContext(), android.R.style.Theme_DeviceDefault_Dialog, (picker, year, month, day) -> {
            final Calendar now = Calendar.getInstance();
            now.setTime(new Date());

            final Calendar selected = Calendar.getInstance();
            selected.setTime(new Date());
            selected.set(year, month, day);

            // nobody can be born in the future...
            if (selected.after(now)) {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.dialog_birthday_error_title)
                        .setMessage(R.string.dialog_birthday_error_message)
                        .setPositiveButton(android.R.string.ok, null)
                        .create().show();
            } else {
                // DatePickerDialog months are 0-based like Calendar's, so they pass through
                // unchanged.
                calendar.set(year, month, day);
                binding.birthdayText.setText(dateFormat.format(calendar.getTime()));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle(R.string.tab_health_profile_body_measurements_set_birthday);
        dialog.show();
    }

    public void onCancelClicked(View view) {
        dismiss();
    }

    public void onRegisterClicked(final View view) {
        // Fields are checked in form order, and the first one with an error gets focus, so one
        // problem is shown per tap. Each number is parsed only after its error check passes, so
        // the parse sees text its watcher accepted.
        final String email = binding.textEmail.getText().toString();
        if (binding.textEmail.getError() != null) {
            binding.textEmail.requestFocus();
            return;
        }
        final String password = binding.textPassword.getText().toString();
        if (binding.textPassword.getError() != null) {
            binding.textPassword.requestFocus();
            return;
        }
        if (binding.textConfirmPassword.getError() != null) {
            binding.textConfirmPassword.requestFocus();
            return;
        }

        final int gender = RegisterDialog.toIntOrMinusOne(binding.spinnerGender.getSelectedItemId());
        // -1 means no usable row: either nothing is selected (Long.MIN_VALUE) or the hidden row is
        // chosen.
        if (gender == -1) {
            if (interpolator == null)
                interpolator = new AccelerateInterpolator(1);

            // Alpha is reset to 1 first, so repeated taps restart the 3-second fade from fully
            // visible.
            binding.genderError.setAlpha(1);
            binding.genderError.animate().alpha(0).setInterpolator(interpolator).setDuration(3000).start();
            return;
        }

        if (binding.textWeight.getError() != null) {
            binding.textWeight.requestFocus();
            return;
        }
        // Rounded to a whole number: 72.5 gives 73, and 172.4 gives 172 for height below.
        final int weight = Math.round(Float.parseFloat(binding.textWeight.getText().toString()));
        if (binding.textHeight.getError() != null) {
            binding.textHeight.requestFocus();
            return;
        }
        final int height = Math.round(Float.parseFloat(binding.textHeight.getText().toString()));
        if (binding.textGoals.getError() != null) {
            binding.textGoals.requestFocus();
            return;
        }
        final int goal = Integer.parseInt(binding.textGoals.getText().toString());
        final Date birthday = ((Calendar) binding.birthdayText.getTag(R.id.tag_birthday)).getTime();
        // Uses the display pattern, so the server receives the date as the user saw it.
        final String formattedBirthday = dateFormat.format(birthday);

        final String deviceNickname = binding.textDeviceNickname.getText().toString();
        if (binding.textDeviceNickname.getError() != null) {
            binding.textDeviceNickname.requestFocus();
            return;
        }

        // The nickname is stored before the request is sent, so it is kept even if registration
        // fails.
        getDevice().setDisplayName(deviceNickname);

        // Dismissed on every path of the callbacks below. On success it is dismissed only after
        // the user taps OK.
        final ProgressDialog progress = ProgressDialog.show(getContext(), getString(R.string.hud_wait_title), null);

        ApiClient.getInstance(getContext())
                .forUser()
                .addParam("email", email)
                .addParam("password", password)
                .addParam("gender", gender)
                .addParam("birthday", formattedBirthday)
                .addParam("height", height)
                .addParam("weight", weight)
                .addParam("target", goal)
                .put(new ApiClient.ResponseCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        Toast.makeText(progress.getContext(), R.string.login_fail, Toast.LENGTH_SHORT).show();
                        progress.dismiss();
                    }

                    // A status from 200 to 299 counts as success, for example 201. Other statuses,
                    // such as 422, show the server's messages. Any parse failure, including a
                    // missing status, ends in the generic login_fail toast below.
                    public void handleResponse(final JSONObject response, int id) {
                        if (response != null) {
                            try {
                                final int status = response.getInt("status");
                                if (status >= 200 && status < 300) {
                                    new AlertDialog.Builder(view.getContext())
                                            .setMessage(R.string.register_success)
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    progress.dismiss();
                                                    RegisterDialog.this.dismiss(); // dismiss register dialog itself.
                                                }
                                            })
                                            .create()
                                            .show();
                                    return;
                                }

                                try {
                                    // maybe array-type validation errors
                                    final JSONArray errors = response.getJSONObject("result").getJSONArray("error");
                                    // Lines are joined with newlines and the trailing one is
                                    // removed, so ["a","b"] is shown as "a\nb".
                                    final StringBuilder sb = new StringBuilder();
                                    for (int i = 0; i < errors.length(); ++i) {
                                        sb.append(errors.getString(i));
                                        sb.append("\n");
                                    }
                                    // basically there will always be some message, right?
                                    if (sb.length() > 0)
                                        sb.deleteCharAt(sb.length() - 1);

                                    Toast.makeText(progress.getContext(), sb.toString(), Toast.LENGTH_SHORT).show();
                                } catch (Exception ignored) {
                                    // maybe single error message
                                    final String message = response.getString("message");
                                    Toast.makeText(progress.getContext(), message, Toast.LENGTH_SHORT).show();
                                }

                                progress.dismiss();
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }// catch response.getInt()
                        } // if !=null

                        Toast.makeText(progress.getContext(), R.string.login_fail, Toast.LENGTH_SHORT).show();
                        progress.dismiss();
                    }

                    @Override
                    public void onResponse(JSONObject response, int id) {
                        // Only forwards to handleResponse.
                        handleResponse(response, id);
                    }
                });
    }

    /**
     * Main-looper handler given to the listener adapter below.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // for updating widgets when data is changed.
    private final SmartWatchDevice.DeviceListener deviceListener = new SmartWatchDevice.NullDeviceListener(handler) {
        @Override
        public void applyGenderChanged(int gender) {
            super.applyGenderChanged(gender);

            // Only -1 keeps the form open; any other reported gender dismisses it.
            if (gender != -1)
                RegisterDialog.this.dismiss();
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        // Listens only between onStart() and onStop(); onStop() hands the same listener to removeListener
        // before super.onStop().
        getDevice().addListener(deviceListener);
    }

    @Override
    public void onStop() {
        getDevice().removeListener(deviceListener);

        super.onStop();
    }
}
