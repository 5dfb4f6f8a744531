package com.dortatix.tzx.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.dortatix.tzx.PreferencesActivity;
import com.dortatix.tzx.R;
import com.dortatix.tzx.data.AlertData;
import com.dortatix.tzx.wrapper.TZXWrapper;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DialogBuilder
{

    /**
     * Shared by every call. The Yes button reads it only when clicked, so opening a second launch
     * dialog first changes which file the first dialog plays.
     */
    static String szWavFileName;

/**
 * The createDialog creates a dialog with the params given in entry
 * And launch it
 *
 * @param data datas used to build the dialog
 *
 * @return N/A
 */
public static void createDialog(final AlertData data) {
    AlertDialog.Builder alertDialog = new AlertDialog.Builder(data.context);

    // Set the icon
    switch (data.nRessource) {
        case PreferencesActivity.K_TZX_DIALOG_ICON_OK:
            alertDialog.setIcon(R.drawable.tick_ok);
            break;

        case PreferencesActivity.K_TZX_DIALOG_ICON_FLAG_OK:
            alertDialog.setIcon(R.drawable.green_flag);
            break;

        case PreferencesActivity.K_TZX_DIALOG_ICON_NOK:
            alertDialog.setIcon(R.drawable.tick_nok);
            break;

        case PreferencesActivity.K_TZX_DIALOG_ICON_EXCL:
            alertDialog.setIcon(R.drawable.excl);
            break;

        default:
            break;
    }

    // Only the NOK and EXCL icons trigger the network check. The icon is already set above, so
    // changing nRessource here leaves the shown icon as it is.
    if (data.nRessource > PreferencesActivity.K_TZX_DIALOG_ICON_FLAG_OK) {
// Handle when the network is not connected
        ConnectivityManager cm = (ConnectivityManager) data.context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null && !isConnected(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)) &&
                !isConnected(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE))) {
            // No Network Connection -> messsage dialog
            data.nRessource = PreferencesActivity.K_TZX_DIALOG_ICON_EXCL;
            // The caller's AlertData is changed in place, so after this call the caller sees
            // the EXCL icon code and the network message.
            data.szMessage = data.context.getResources().getString(R.string.Process_Dialog_Back_Network_Msg);
        }
    }

    // Check if the dialog has a positive button
    if (data.nType >= PreferencesActivity.K_TZX_DIALOG_SINGLE_BUTTON) {
        alertDialog.setPositiveButton(data.szPositiveBtnTxt, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The call of the callback function
                    // when OK is clicked
                    if (data.positiveCallBack != null) {
                        try {
                            // The method is called with data.context as its receiver and no
                            // arguments, so it must take no parameters and suit the context's
                            // class. Failures are only printed, and the dialog still closes.
                            data.positiveCallBack.invoke(data.context, null);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            } catch (InvocationTargetException e) {
                                e.printStackTrace();
                            }
                    }
                }
            });
        }

        // Check if the dialog also has a negative button
        if (data.nType >= PreferencesActivity.K_TZX_DIALOG_DOUBLE_BUTTON) {
            alertDialog.setNegativeButton(data.szNegativeBtnTxt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The call of the callback function
                        // when the negative button is clicked
                        if (data.negativeCallBack != null) {
                            try {
                                data.negativeCallBack.invoke(data.context, null);
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                } catch (InvocationTargetException e) {
                                    e.printStackTrace();
                                }
                        }
                    }
                });
            }

        // Creation of alert dialog
        alertDialog.setTitle(data.szTitle).setMessage(data.szMessage);

        alertDialog.show();
    }

    // A network type that the device lacks has no NetworkInfo, and counts as not connected.
    private static boolean isConnected(NetworkInfo info) {
        return info != null && info.isConnected();
    }

    // Dialog with checkBox (when conversion is done)
    public static void createLauchMediaPlayerDialog(final Context context, String szFileName, boolean isCheckBox,
        final Method negativeCallBack) {
        // Stored before the builder is created so the positive listener sees this call's file
        // name.
        szWavFileName = szFileName;

        // Builder Construction
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        // Add check box if needed
        if (isCheckBox) {
            LayoutInflater factory = LayoutInflater.from(context);
            // No parent is given, so the layout's root layout parameters are not applied.
            final View alertDialogView = factory.inflate(R.layout.alertview, null);
            alertDialog.setView(alertDialogView);

            // Retrieve the check box of the alert dialog
            CheckBox cb = (CheckBox) alertDialogView.findViewById(R.id.check_alertview);

// set the value of the checkbox according to the preferences
            cb.setChecked(PreferencesActivity.isDeleteFileAfterConversion);

            // Add an OnClick listener to get information about the checkbox status
            cb.setOnClickListener(new View.OnClickListener() {
                    // Each click writes the static flag and pushes the whole configuration to the
                    // native side at once. Nothing is written to SharedPreferences here.
                    @Override
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v;

                        // If status changed, update the preferences
                        if (cb.isChecked()) {
                            PreferencesActivity.isDeleteFileAfterConversion = true;
                        } else {
                            PreferencesActivity.isDeleteFileAfterConversion = false;
                        }

                        // Pass the new configuration to the wrapper
                        TZXWrapper.getInstance().setConfiguration(PreferencesActivity.nRequestTimeOut,
                            PreferencesActivity.isDeleteFileAfterConversion, PreferencesActivity.isInfoSeekApi);
                    }
                });
        }

        // Update icon dialog
        alertDialog.setIcon(R.drawable.ques);

        // Define the positive button
        alertDialog.setPositiveButton(context.getResources().getString(R.string.Process_Dialog_Btn_Yes),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent viewMediaIntent = new Intent();

                    // Define the action to launch MediaPlayer
                    viewMediaIntent.setAction(android.content.Intent.ACTION_VIEW);

                    // The audio file
                    File file = new File(szWavFileName);

                    // The MIME type is given as a wildcard, so any installed audio viewer may be
                    // offered.
                    viewMediaIntent.setDataAndType(Uri.fromFile(file), "audio/*");

                    // Start as a new task, without duplicating the activity if it is already on top
                    viewMediaIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                    // Use the context in entry
                    context.startActivity(viewMediaIntent);
                }
            });

        // Define the negative button
        alertDialog.setNegativeButton(context.getResources().getString(R.string.Process_Dialog_Btn_No),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (negativeCallBack != null) {
                        try {
                            // Same contract as createDialog: an instance method of the context's
                            // class with no parameters. Exceptions are only printed.
                            negativeCallBack.invoke(context, null);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            } catch (InvocationTargetException e) {
                                e.printStackTrace();
                            }
                    }
                }
            });

        // Creation of alert dialog
        alertDialog.setTitle(context.getResources().getString(R.string.MediaPlayer_Dialog_Launch_Title)).setMessage(
            context.getResources().getString(R.string.MediaPlayer_Dialog_Launch_Msg));

        alertDialog.show();
    }

}
