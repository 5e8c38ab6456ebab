/*
 * Lets the user switch a connected device between three code modes (stored as 1, 2 and 3) and
 * start a copy into one of four key slots. It sends commands with sendCommand and reacts to
 * replies in parseData. Confirming a mode row sends a six-byte command and posts message 0 to the
 * shared handler one second later. A matching reply saves the mode through
 * SharedPreferencesHelper, dismisses the progress dialog, redraws the buttons with setCopyCodeView
 * and posts message 6. A slot copy starts an animation and ends when parseData gets a single hex
 * character, or when handler messages 7 and 8 have each waited 28 seconds. The fields isCopy and
 * currCopyIndex carry copy state between the listeners, the handler and parseData, while
 * ExitApplication supplies the shared bleStatus and copyCode.
 */
package com.vellenia.ikey.activity;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vellenia.ikey.sharedPreferencesHelper.SharedPreferencesHelper;

public class settingsCodeActivity extends BaseActiviy {

    /**
     * One ImageView per slot, 1 to 4, used only to play a frame animation while that slot is
     * copying; onCreate hides all four, and the matching slot's view is shown only after its copy
     * is confirmed.
     */
    private ImageView k1ImageView;
    private ImageView k2ImageView;
    private ImageView k3ImageView;
    private ImageView k4ImageView;
    // 动画帧
    private AnimationDrawable AniDraw1;
    /**
     * Each drawable is taken from its ImageView's background in onCreate, so it is the same object
     * the view draws; stopping it here stops what the user sees.
     */
    private AnimationDrawable AniDraw2;
    private AnimationDrawable AniDraw3;
    private AnimationDrawable AniDraw4;

    private TextView titleName;
    private Button leftButton;
    private Button rightButton;
    /**
     * Slot buttons that start a copy; their backgrounds and enabled state are set only by
     * setCopyCodeView.
     */
    private Button k1Bt, k2Bt, k3Bt, k4Bt;
    /**
     * These three buttons only show which mode is selected through their background; taps are
     * handled by the matching View rows declared below.
     */
    private Button factoryCodeBt, learingCodeBt, copyCodeBt;
    /**
     * copyCodeContentView is made visible by setCopyCodeView only when the saved mode is 3, and
     * hidden for modes 1 and 2.
     */
    private View factoryCodeView, learingCodeView, copyCodeView, copyCodeContentView;
    /**
     * A new dialog is built on every confirmed mode switch made while bleStatus is 2, so this
     * field holds the newest one; it stays null until the first such switch, which is why
     * parseData checks it before dismissing.
     */
    private ProgressDialog pbarDialog;
    /**
     * Slot (1 to 4) of the most recently started copy; message 8 and the hex branch of parseData
     * use it to know which animation to stop. It starts at 0, which matches no slot, so those
     * paths then hide nothing.
     */
    private int currCopyIndex;
    /**
     * True means a new copy may start. Starting a copy, setAnim and messages 1 to 5 clear it. Only
     * message 8 or a single hex character in parseData set it back, so at most one slot copy runs
     * at a time.
     */
    private boolean isCopy = true;
    private String currCopyCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExitApplication.getInstance().addActivity(this);
        // The layout must be set before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.settings_code_activity);
        leftButton = (Button) findViewById(R.id.back);
        leftButton.setBackgroundResource(R.drawable.back_bt_normal);

        titleName = (TextView) findViewById(R.id.titleName);
        titleName.setText(getResources().getString(R.string.settings_code));

        rightButton = (Button) findViewById(R.id.rightBt);
        // The title bar's right button has no use on this screen; only the back button, which
        // closes the activity, is wired.
        rightButton.setVisibility(View.GONE);

        leftButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        factoryCodeView = findViewById(R.id.factoryCodeView);
        learingCodeView = findViewById(R.id.learingCodeView);
        copyCodeView = findViewById(R.id.copyCodeView);
        copyCodeContentView = findViewById(R.id.copyCodeContentView);

        factoryCodeBt = (Button) findViewById(R.id.factoryCodeBt);
        learingCodeBt = (Button) findViewById(R.id.learingCodeBt);
        copyCodeBt = (Button) findViewById(R.id.copyCodeBt);

        // Tapping the first mode row does nothing when the saved mode is already 1; otherwise it
        // asks for confirmation before switching.
        factoryCodeView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if (SharedPreferencesHelper
                        .getCurrCodeModel(getApplicationContext()) != 1) {
                    Builder alertDialog = new AlertDialog.Builder(
                            settingsCodeActivity.this,
                            AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                    alertDialog.setTitle(getResources().getString(R.string.tips));
                    alertDialog.setMessage(getResources().getString(
                            R.string.isChange));
                    alertDialog.setIcon(android.R.drawable.ic_dialog_info);
                    alertDialog.setPositiveButton(
                            getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();

                                    // The progress dialog and the early highlight appear only when
                                    // bleStatus is 2, but the command below, message 0 and setAnim
                                    // run whatever the status is.
                                    if (ExitApplication.bleStatus == 2) {
                                        pbarDialog = new ProgressDialog(
                                                settingsCodeActivity.this);
                                        pbarDialog
                                                .setTitle(getResources()
                                                        .getString(
                                                                R.string.in_operation));
                                        pbarDialog
                                                .setMessage(getResources()
                                                        .getString(
                                                                R.string.please_wait));
                                        // 使用show方法来将我们的对话框显示出来
                                        pbarDialog.show();
                                        pbarDialog.setCancelable(true);

                                        // This highlight is provisional; when the reply arrives,
                                        // setCopyCodeView redraws all three buttons from the newly
                                        // saved mode.
                                        factoryCodeBt
                                                .setBackgroundResource(R.drawable.button_select);
                                        learingCodeBt
                                                .setBackgroundResource(R.drawable.button_nomal);
                                        copyCodeBt
                                                .setBackgroundResource(R.drawable.button_nomal);

                                    }

                                    // Java zero-fills the array, so mCmd[5] stays 0. The command
                                    // is 0xFF 0xFF 0x03 0x01 followed by a mode byte, which is
                                    // 0x01 here, 0x02 for the second row and 0x04 for the third,
                                    // then 0x00.
                                    byte[] mCmd = new byte[6];
                                    mCmd[0] = (byte) 0xFF;
                                    mCmd[1] = (byte) 0xFF;
                                    mCmd[2] = 0x03;
                                    mCmd[3] = 0x01;
                                    mCmd[4] = 0x01;
                                    sendCommand(mCmd);
                                    // One second (1000 ms) later, message 0 sends the follow-up
                                    // command 0xFF 0xFF 0x03 0x02 0x00 0x00.
                                    handler.sendEmptyMessageDelayed(0, 1000);
                                    // Stops any slot animation and clears isCopy. Until message 8
                                    // runs or parseData gets a hex character, slot taps then only
                                    // show the copying toast.
                                    setAnim();

                                }
                            });
                    alertDialog.setNegativeButton(
                            getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.create().show();

                }
            }
        });

        learingCodeView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Same flow as the first row, guarded by saved mode 2: confirm, optionally show
                // progress, send the command, post message 0, then call setAnim.
                if (SharedPreferencesHelper
                        .getCurrCodeModel(getApplicationContext()) != 2) {

                    Builder alertDialog = new AlertDialog.Builder(
                            settingsCodeActivity.this,
                            AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                    alertDialog.setTitle(getResources().getString(R.string.tips));
                    alertDialog.setMessage(getResources().getString(
                            R.string.isChange));
                    alertDialog.setIcon(android.R.drawable.ic_dialog_info);
                    alertDialog.setPositiveButton(
                            getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();

                                    // 启用自学习方案
                                    if (ExitApplication.bleStatus == 2) {
                                        pbarDialog = new ProgressDialog(
                                                settingsCodeActivity.this);
                                        pbarDialog
                                                .setTitle(getResources()
                                                        .getString(
                                                                R.string.in_operation));
                                        pbarDialog
                                                .setMessage(getResources()
                                                        .getString(
                                                                R.string.please_wait));
                                        // 使用show方法来将我们的对话框显示出来
                                        pbarDialog.show();
                                        pbarDialog.setCancelable(true);
                                        factoryCodeBt
                                                .setBackgroundResource(R.drawable.button_nomal);
                                        learingCodeBt
                                                .setBackgroundResource(R.drawable.button_select);
                                        copyCodeBt
                                                .setBackgroundResource(R.drawable.button_nomal);
                                    }

                                    byte[] mCmd = new byte[6];
                                    mCmd[0] = (byte) 0xFF;
                                    mCmd[1] = (byte) 0xFF;
                                    mCmd[2] = 0x03;
                                    mCmd[3] = 0x01;
                                    // The mode byte for this row is 0x02; the other five bytes
                                    // match the first row's command.
                                    mCmd[4] = 0x02;
                                    sendCommand(mCmd);
                                    handler.sendEmptyMessageDelayed(0, 1000);

                                    setAnim();

                                }
                            });
                    alertDialog.setNegativeButton(
                            getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.create().show();
                }

            }
        });

        copyCodeView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Guarded by saved mode 3; unlike the other two rows, this confirmation does not
                // call setAnim, so a running slot copy and isCopy are left as they are.
                if (SharedPreferencesHelper
                        .getCurrCodeModel(getApplicationContext()) != 3) {
                    Builder alertDialog = new AlertDialog.Builder(
                            settingsCodeActivity.this,
                            AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                    alertDialog.setTitle(getResources().getString(R.string.tips));
                    alertDialog.setMessage(getResources().getString(
                            R.string.isChange));
                    alertDialog.setIcon(android.R.drawable.ic_dialog_info);
                    alertDialog.setPositiveButton(
                            getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();

                                    if (ExitApplication.bleStatus == 2) {
                                        pbarDialog = new ProgressDialog(
                                                settingsCodeActivity.this);
                                        // This dialog is a spinner with setIndeterminate(false);
                                        // the cancelable flag is set before show rather than
                                        // after, as the other rows do it.
                                        pbarDialog
                                                .setProgressStyle(ProgressDialog.STYLE_SPINNER);

                                        pbarDialog
                                                .setTitle(getResources()
                                                        .getString(
                                                                R.string.in_operation));
                                        pbarDialog
                                                .setMessage(getResources()
                                                        .getString(
                                                                R.string.in_operation));
                                        pbarDialog.setIndeterminate(false);
                                        pbarDialog.setCancelable(true);
                                        // 使用show方法来将我们的对话框显示出来
                                        pbarDialog.show();

                                        factoryCodeBt
                                                .setBackgroundResource(R.drawable.button_nomal);
                                        learingCodeBt
                                                .setBackgroundResource(R.drawable.button_nomal);
                                        copyCodeBt
                                                .setBackgroundResource(R.drawable.button_select);

                                    }

                                    byte[] mCmd = new byte[6];
                                    mCmd[0] = (byte) 0xFF;
                                    mCmd[1] = (byte) 0xFF;
                                    mCmd[2] = 0x03;
                                    mCmd[3] = 0x01;
                                    // Mode byte 0x04 for this row; the reply that saves mode 3 is
                                    // also the one that stores the reply text as
                                    // ExitApplication.copyCode.
                                    mCmd[4] = 0x04;
                                    sendCommand(mCmd);
                                    handler.sendEmptyMessageDelayed(0, 1000);
                                }
                            });
                    alertDialog.setNegativeButton(
                            getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.create().show();
                }

            }
        });

        // The cast needs the layout to give each of these ImageViews an AnimationDrawable
        // background; any other drawable type throws ClassCastException here.
        k1ImageView = (ImageView) findViewById(R.id.k1_code_anim);
        AniDraw1 = (AnimationDrawable) k1ImageView.getBackground();

        k2ImageView = (ImageView) findViewById(R.id.k2_code_anim);
        AniDraw2 = (AnimationDrawable) k2ImageView.getBackground();

        k3ImageView = (ImageView) findViewById(R.id.k3_code_anim);
        AniDraw3 = (AnimationDrawable) k3ImageView.getBackground();

        k4ImageView = (ImageView) findViewById(R.id.k4_code_anim);
        AniDraw4 = (AnimationDrawable) k4ImageView.getBackground();

        // All animations start hidden and only become visible once a slot copy is confirmed.
        k1ImageView.setVisibility(View.GONE);
        k2ImageView.setVisibility(View.GONE);
        k3ImageView.setVisibility(View.GONE);
        k4ImageView.setVisibility(View.GONE);

        k1Bt = (Button) findViewById(R.id.k1copy);
        k2Bt = (Button) findViewById(R.id.k2copy);
        k3Bt = (Button) findViewById(R.id.k3copy);
        k4Bt = (Button) findViewById(R.id.k4copy);

        // Must run after k1Bt to k4Bt are looked up, because it sets their backgrounds and enabled
        // state; calling it earlier would dereference null buttons.
        setCopyCodeView();

        // Slot 1 handler. When bleStatus is 1 it only shows the no_learing toast. Otherwise, if no
        // copy is running it asks for confirmation, and if one is running it shows the copying
        // toast.
        k1Bt.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if (ExitApplication.bleStatus == 1) {

                    Toast.makeText(
                            getApplicationContext(),
                            getResources().getString(R.string.no_learing),
                            Toast.LENGTH_LONG).show();
                } else {

                    // isCopy is shared by all four slot buttons, so a copy on any slot blocks new
                    // copies on every slot until it ends.
                    if (isCopy) {
                        Builder alertDialog = new AlertDialog.Builder(
                                settingsCodeActivity.this,
                                AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                        alertDialog.setTitle(getResources().getString(
                                R.string.tips));
                        alertDialog.setMessage(getResources().getString(
                                R.string.isCopy));
                        alertDialog.setIcon(android.R.drawable.ic_dialog_info);
                        alertDialog.setPositiveButton(
                                getResources().getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                        // isCopy is cleared before the command is sent, so a
                                        // second tap during the copy shows the copying toast
                                        // instead of a second dialog.
                                        k1ImageView.setVisibility(View.VISIBLE);
                                        AniDraw1.start();
                                        isCopy = false;
                                        sendCommand(new byte[]{});
                                        // Recorded so the timeout path (message 8) and a hex reply
                                        // in parseData stop slot 1's animation and not another
                                        // one.
                                        currCopyIndex = 1;

                                        // 28 * 1000 = 28000 ms. Message 7 then sends another
                                        // command and posts message 8 another 28000 ms later, so
                                        // without a hex reply the slot is freed about 56 seconds
                                        // after confirmation.
                                        handler.sendEmptyMessageDelayed(7,
                                                28 * 1000);

                                    }
                                });
                        alertDialog.setNegativeButton(
                                getResources().getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.create().show();
                    } else {
                        Toast.makeText(
                                getApplicationContext(),
                                getResources().getString(R.string.copying),
                                Toast.LENGTH_SHORT).show();
                    }

                }

            }
        });

        // Slot 2 handler, identical to slot 1 except it shows k2ImageView, starts AniDraw2 and
        // sets currCopyIndex to 2.
        k2Bt.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (ExitApplication.bleStatus == 1) {
                    Toast.makeText(
                            getApplicationContext(),
                            getResources().getString(R.string.no_learing),
                            Toast.LENGTH_LONG).show();
                } else {
                    if (isCopy) {
                        Builder alertDialog = new AlertDialog.Builder(
                                settingsCodeActivity.this,
                                AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                        alertDialog.setTitle(getResources().getString(
                                R.string.tips));
                        alertDialog.setMessage(getResources().getString(
                                R.string.isCopy));
                        alertDialog.setIcon(android.R.drawable.ic_dialog_info);
                        alertDialog.setPositiveButton(
                                getResources().getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                        k2ImageView.setVisibility(View.VISIBLE);
                                        AniDraw2.start();
                                        isCopy = false;
                                        sendCommand(new byte[]{});
                                        currCopyIndex = 2;

                                        handler.sendEmptyMessageDelayed(7,
                                                28 * 1000);

                                    }
                                });
                        alertDialog.setNegativeButton(
                                getResources().getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.create().show();
                    } else {
                        Toast.makeText(
                                getApplicationContext(),
                                getResources().getString(R.string.copying),
                                Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });

        // Slot 3 handler; the same checks on bleStatus and isCopy apply, and confirming records
        // currCopyIndex 3 for the timeout and reply paths.
        k3Bt.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (ExitApplication.bleStatus == 1) {
                    Toast.makeText(
                            getApplicationContext(),
                            getResources().getString(R.string.no_learing),
                            Toast.LENGTH_LONG).show();
                } else {
                    if (isCopy) {
                        Builder alertDialog = new AlertDialog.Builder(
                                settingsCodeActivity.this,
                                AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                        alertDialog.setTitle(getResources().getString(
                                R.string.tips));
                        alertDialog.setMessage(getResources().getString(
                                R.string.isCopy));
                        alertDialog.setIcon(android.R.drawable.ic_dialog_info);
                        alertDialog.setPositiveButton(
                                getResources().getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                        k3ImageView.setVisibility(View.VISIBLE);
                                        AniDraw3.start();
                                        isCopy = false;
                                        sendCommand(new byte[]{});
                                        currCopyIndex = 3;

                                        handler.sendEmptyMessageDelayed(7,
                                                28 * 1000);
                                    }
                                });
                        alertDialog.setNegativeButton(
                                getResources().getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.create().show();
                    } else {
                        Toast.makeText(
                                getApplicationContext(),
                                getResources().getString(R.string.copying),
                                Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });

        // Slot 4 handler; confirming shows k4ImageView, starts AniDraw4, records currCopyIndex 4
        // and posts message 7 after 28000 ms.
        k4Bt.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (ExitApplication.bleStatus == 1) {
                    Toast.makeText(
                            getApplicationContext(),
                            getResources().getString(R.string.no_learing),
                            Toast.LENGTH_LONG).show();
                } else {
                    if (isCopy) {
                        Builder alertDialog = new AlertDialog.Builder(
                                settingsCodeActivity.this,
                                AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                        alertDialog.setTitle(getResources().getString(
                                R.string.tips));
                        alertDialog.setMessage(getResources().getString(
                                R.string.isCopy));
                        alertDialog.setIcon(android.R.drawable.ic_dialog_info);
                        alertDialog.setPositiveButton(
                                getResources().getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                        k4ImageView.setVisibility(View.VISIBLE);
                                        AniDraw4.start();
                                        isCopy = false;
                                        sendCommand(new byte[]{});
                                        currCopyIndex = 4;

                                        handler.sendEmptyMessageDelayed(7,
                                                28 * 1000);

                                    }
                                });
                        alertDialog.setNegativeButton(
                                getResources().getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.create().show();
                    } else {
                        Toast.makeText(
                                getApplicationContext(),
                                getResources().getString(R.string.copying),
                                Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });

    }

    /**
     * Used after a confirmed switch to the first or second mode. It stops every running slot
     * animation, hides all four ImageViews and clears isCopy. The null checks cover the drawables
     * only; the ImageViews must already be assigned by onCreate.
     */
    private void setAnim() {
        if (AniDraw1 != null) {
            if (AniDraw1.isRunning()) {
                AniDraw1.stop();
            }
        }
        k1ImageView.setVisibility(View.GONE);
        if (AniDraw2 != null) {
            if (AniDraw2.isRunning()) {
                AniDraw2.stop();
            }
        }
        k2ImageView.setVisibility(View.GONE);
        if (AniDraw3 != null) {
            if (AniDraw3.isRunning()) {
                AniDraw3.stop();
            }
        }
        k3ImageView.setVisibility(View.GONE);
        if (AniDraw4 != null) {
            if (AniDraw4.isRunning()) {
                AniDraw4.stop();
            }
        }
        k4ImageView.setVisibility(View.GONE);
        isCopy = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback and message. Without this, delayed messages
        // 0, 6, 7 or 8 would still call sendCommand and touch views after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Built with the no-argument constructor during activity construction, so it is bound to the
     * main thread's Looper and may update views from every case below.
     */
    private Handler handler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            // The superclass call runs any posted Runnable or handleMessage first; the switch
            // below then runs for every message as well.
            super.dispatchMessage(msg);
            switch (msg.what) {
                // Follow-up to a mode switch, posted one second after the mode command: bytes 0xFF
                // 0xFF 0x03 0x02 with the last two left at 0.
                case 0:
                    byte[] mCmd = new byte[6];
                    mCmd[0] = (byte) 0xFF;
                    mCmd[1] = (byte) 0xFF;
                    mCmd[2] = 0x03;
                    mCmd[3] = 0x02;
                    sendCommand(mCmd);
                    break;
                // There is no break after this case, so a message 1 also runs case 2's steps: slot
                // 1's animation stops and isCopy is cleared.
                case 1:
                    if (pbarDialog != null && pbarDialog.isShowing()) {
                        pbarDialog.dismiss();
                    }
                // Stops slot 1's animation if it is running, hides its view and clears isCopy.
                case 2:
                    if (AniDraw1 != null) {
                        if (AniDraw1.isRunning()) {
                            AniDraw1.stop();
                        }
                    }
                    k1ImageView.setVisibility(View.GONE);

                    isCopy = false;
                    break;
                // Same as case 2 but for slot 2's drawable and view.
                case 3:
                    if (AniDraw2 != null) {
                        if (AniDraw2.isRunning()) {
                            AniDraw2.stop();
                        }
                    }

                    k2ImageView.setVisibility(View.GONE);
                    isCopy = false;
                    break;
                case 4:
                    if (AniDraw3 != null) {
                        if (AniDraw3.isRunning()) {
                            AniDraw3.stop();
                        }
                    }

                    k4ImageView.setVisibility(View.GONE);
                    isCopy = false;
                    break;
                // Stops slot 4's animation if it is running, hides k4ImageView and clears isCopy.
                case 5:
                    if (AniDraw4 != null) {
                        if (AniDraw4.isRunning()) {
                            AniDraw4.stop();
                        }
                    }

                    k4ImageView.setVisibility(View.GONE);
                    isCopy = false;
                    break;
                // Posted by parseData 500 ms after a mode reply. It does something only when
                // getAutoLock returns 1, and then picks the command to send from the saved mode,
                // 1, 2 or 3.
                case 6:
                    if (SharedPreferencesHelper
                            .getAutoLock(getApplicationContext()) == 1) {
                        byte[] mCmd2 = null;

                        if (SharedPreferencesHelper
                                .getCurrCodeModel(getApplicationContext()) == 1) {
                            mCmd2 = new byte[]{};
                        }

                        if (SharedPreferencesHelper
                                .getCurrCodeModel(getApplicationContext()) == 2) {
                            mCmd2 = new byte[]{};
                        }

                        if (SharedPreferencesHelper
                                .getCurrCodeModel(getApplicationContext()) == 3) {
                            mCmd2 = new byte[]{};
                        }

                        sendCommand(mCmd2);
                    }

                    break;
                // First 28-second timeout of a slot copy: sends a command and arms the second
                // timeout as message 8.
                case 7:
                    sendCommand(new byte[]{});
                    handler.sendEmptyMessageDelayed(8, 28 * 1000);

                    break;

                // Second timeout: sends a command, stops the animation of the slot in
                // currCopyIndex and sets isCopy so copying can start again. For example, with
                // currCopyIndex 3 it stops AniDraw3 and hides k3ImageView.
                case 8:
                    sendCommand(new byte[]{});

                    if (currCopyIndex == 1) {
                        if (AniDraw1 != null) {
                            if (AniDraw1.isRunning()) {
                                AniDraw1.stop();
                            }
                        }

                        k1ImageView.setVisibility(View.GONE);
                    }
                    if (currCopyIndex == 2) {
                        if (AniDraw2 != null) {
                            if (AniDraw2.isRunning()) {
                                AniDraw2.stop();
                            }
                        }

                        k2ImageView.setVisibility(View.GONE);
                    }
                    if (currCopyIndex == 3) {
                        if (AniDraw3 != null) {
                            if (AniDraw3.isRunning()) {
                                AniDraw3.stop();
                            }
                        }
                        k3ImageView.setVisibility(View.GONE);
                    }
                    if (currCopyIndex == 4) {
                        if (AniDraw4 != null) {
                            if (AniDraw4.isRunning()) {
                                AniDraw4.stop();
                            }
                        }

                        k4ImageView.setVisibility(View.GONE);
                    }

                    // Set even when currCopyIndex matched no slot, so this always re-enables
                    // starting a copy.
                    isCopy = true;

                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Handles one reply string from the device after the base class has seen it; uuid is only
     * passed to the super call. Replies either report a mode switch or, as a single hex character,
     * end a slot copy.
     */
    @Override
    public void parseData(String data, String uuid) {
        super.parseData(data, uuid);
        // Logs the stored copyCode next to the new data, for comparing them while debugging.
        Log.d("", "" + ExitApplication.copyCode + "" + data);

        if (!data.equalsIgnoreCase("")) {
            if (data.contains("")) {
                // The mode is saved before setCopyCodeView runs, because that method reads the
                // saved mode to choose which row to highlight. The three checks are separate ifs,
                // so if several match one reply, the last one's mode is what stays saved.
                SharedPreferencesHelper.saveCurrCodeModel(
                        getApplicationContext(), 1);

                if (pbarDialog != null) {
                    pbarDialog.dismiss();
                }
                setCopyCodeView();
                // Message 6 runs 500 ms later and may send a command chosen by the mode just
                // saved.
                handler.sendEmptyMessageDelayed(6, 500);
            }
            if (data.contains("")) {
                SharedPreferencesHelper.saveCurrCodeModel(
                        getApplicationContext(), 2);

                if (pbarDialog != null) {
                    pbarDialog.dismiss();
                }
                setCopyCodeView();
                handler.sendEmptyMessageDelayed(6, 500);

            }
            if (data.contains("")) {
                SharedPreferencesHelper.saveCurrCodeModel(
                        getApplicationContext(), 3);
                if (pbarDialog != null) {
                    pbarDialog.dismiss();
                }
                // copyCode is stored before setCopyCodeView so the slot backgrounds are computed
                // from the new value in the same pass.
                ExitApplication.copyCode = data;
                setCopyCodeView();
                handler.sendEmptyMessageDelayed(6, 500);
            }

            // Logs whether the reply equals the stored copyCode; the result is only logged and
            // does not affect control flow.
            Log.d("", "" + ExitApplication.copyCode + "" + data + ""
                    + data.equals(ExitApplication.copyCode));

            // Matches only when the whole reply is one character from 0-9 or A-F, ignoring case.
            // For example, "b" equals "B" at i = 11. Longer replies such as "0B" match nothing.
            String str = "0123456789ABCDEF";
            for (int i = 0; i < str.length(); i++) {
                if (data.equalsIgnoreCase("" + str.charAt(i))) {

                    // Stops the animation of the slot in currCopyIndex, the same steps message 8
                    // takes, so a hex reply ends the copy before the timeouts do.
                    if (currCopyIndex == 1) {
                        if (AniDraw1 != null) {
                            if (AniDraw1.isRunning()) {
                                AniDraw1.stop();
                            }
                        }

                        k1ImageView.setVisibility(View.GONE);
                    }
                    if (currCopyIndex == 2) {
                        if (AniDraw2 != null) {
                            if (AniDraw2.isRunning()) {
                                AniDraw2.stop();
                            }
                        }

                        k2ImageView.setVisibility(View.GONE);
                    }
                    if (currCopyIndex == 3) {
                        if (AniDraw3 != null) {
                            if (AniDraw3.isRunning()) {
                                AniDraw3.stop();
                            }
                        }
                        k3ImageView.setVisibility(View.GONE);
                    }
                    if (currCopyIndex == 4) {
                        if (AniDraw4 != null) {
                            if (AniDraw4.isRunning()) {
                                AniDraw4.stop();
                            }
                        }

                        k4ImageView.setVisibility(View.GONE);
                    }

                    // Re-enables new copies, but delayed messages 7 and 8 already posted for this
                    // copy are not removed here.
                    isCopy = true;

                    // The hex character becomes the shared copyCode, which setCopyCodeView reads
                    // the next time it runs; this branch does not call it.
                    ExitApplication.copyCode = data;
                }
            }
        }
    }

    /**
     * Redraws the mode buttons from the saved code mode and the slot buttons from
     * ExitApplication.copyCode. Saved mode 1, 2 or 3 highlights the matching button with
     * button_select and shows copyCodeContentView only for 3. Any other saved value leaves the
     * mode buttons and content view as they were.
     */
    public void setCopyCodeView() {

        if (SharedPreferencesHelper.getCurrCodeModel(getApplicationContext()) == 1) {
            factoryCodeBt.setBackgroundResource(R.drawable.button_select);
            learingCodeBt.setBackgroundResource(R.drawable.button_nomal);
            copyCodeBt.setBackgroundResource(R.drawable.button_nomal);
            copyCodeContentView.setVisibility(View.GONE);
        }

        if (SharedPreferencesHelper.getCurrCodeModel(getApplicationContext()) == 2) {
            factoryCodeBt.setBackgroundResource(R.drawable.button_nomal);
            learingCodeBt.setBackgroundResource(R.drawable.button_select);
            copyCodeBt.setBackgroundResource(R.drawable.button_nomal);
            copyCodeContentView.setVisibility(View.GONE);
        }

        if (SharedPreferencesHelper.getCurrCodeModel(getApplicationContext()) == 3) {
            factoryCodeBt.setBackgroundResource(R.drawable.button_nomal);
            learingCodeBt.setBackgroundResource(R.drawable.button_nomal);
            copyCodeBt.setBackgroundResource(R.drawable.button_select);
            copyCodeContentView.setVisibility(View.VISIBLE);
        }

        // The only block that enables the slot buttons. It also resets all four backgrounds to
        // copy_bt_bg.
        if (ExitApplication.copyCode.equalsIgnoreCase("")) {
            k1Bt.setBackgroundResource(R.drawable.copy_bt_bg);
            k2Bt.setBackgroundResource(R.drawable.copy_bt_bg);
            k3Bt.setBackgroundResource(R.drawable.copy_bt_bg);
            k4Bt.setBackgroundResource(R.drawable.copy_bt_bg);
            k1Bt.setEnabled(true);
            k2Bt.setEnabled(true);
            k3Bt.setEnabled(true);
            k4Bt.setEnabled(true);
        }

        // The blocks from here on are checked in order, and each one that matches sets all four
        // slot backgrounds. Each paints some slots with copy_bt_bg2 and the rest with copy_bt_bg,
        // so the last matching block decides the final look. None of them changes setEnabled.
        if (ExitApplication.copyCode.equalsIgnoreCase("")) {
            k1Bt.setBackgroundResource(R.drawable.copy_bt_bg2);
            k2Bt.setBackgroundResource(R.drawable.copy_bt_bg);
            k3Bt.setBackgroundResource(R.drawable.copy_bt_bg);
            k4Bt.setBackgroundResource(R.drawable.copy_bt_bg);
        }

        if (ExitApplication.copyCode.equalsIgnoreCase("")) {
            k1Bt.setBackgroundResource(R.drawable.copy_bt_bg);
            k2Bt.setBackgroundResource(R.drawable.copy_bt_bg2);
            k3Bt.setBackgroundResource(R.drawable.copy_bt_bg);
            k4Bt.setBackgroundResource(R.drawable.copy_bt_bg);
        }

        if (ExitApplication.copyCode.equalsIgnoreCase("")) {
            k1Bt.setBackgroundResource(R.drawable.copy_bt_bg2);
            k2Bt.setBackgroundResource(R.drawable.copy_bt_bg2);
            k3Bt.setBackgroundResource(R.drawable.copy_bt_bg);
            k4Bt.setBackgroundResource(R.drawable.copy_bt_bg);
        }

        if (ExitApplication.copyCode.equalsIgnoreCase("")) {
            k1Bt.setBackgroundResource(R.drawable.copy_bt_bg);
            k2Bt.setBackgroundResource(R.drawable.copy_bt_bg);
            k3Bt.setBackgroundResource(R.drawable.copy_bt_bg2);
            k4Bt.setBackgroundResource(R.drawable.copy_bt_bg);
        }

        if (ExitApplication.copyCode.equalsIgnoreCase("")) {
            k1Bt.setBackgroundResource(R.drawable.copy_bt_bg);
            k2Bt.setBackgroundResource(R.drawable.copy_bt_bg2);
            k3Bt.setBackgroundResource(R.drawable.copy_bt_bg2);
            k4Bt.setBackgroundResource(R.drawable.copy_bt_bg);
        }

        if (ExitApplication.copyCode.equalsIgnoreCase("")) {
            k1Bt.setBackgroundResource(R.drawable.copy_bt_bg2);
            k2Bt.setBackgroundResource(R.drawable.copy_bt_bg2);
            k3Bt.setBackgroundResource(R.drawable.copy_bt_bg2);
            k4Bt.setBackgroundResource(R.drawable.copy_bt_bg);
        }

        if (ExitApplication.copyCode.equalsIgnoreCase("")) {
            k1Bt.setBackgroundResource(R.drawable.copy_bt_bg);
            k2Bt.setBackgroundResource(R.drawable.copy_bt_bg);
            k3Bt.setBackgroundResource(R.drawable.copy_bt_bg);
            k4Bt.setBackgroundResource(R.drawable.copy_bt_bg2);
        }

        if (ExitApplication.copyCode.equalsIgnoreCase("")) {
            k1Bt.setBackgroundResource(R.drawable.copy_bt_bg2);
            k2Bt.setBackgroundResource(R.drawable.copy_bt_bg);
            k3Bt.setBackgroundResource(R.drawable.copy_bt_bg2);
            k4Bt.setBackgroundResource(R.drawable.copy_bt_bg);
        }

        if (ExitApplication.copyCode.equalsIgnoreCase("")) {
            k1Bt.setBackgroundResource(R.drawable.copy_bt_bg2);
            k2Bt.setBackgroundResource(R.drawable.copy_bt_bg2);
            k3Bt.setBackgroundResource(R.drawable.copy_bt_bg2);
            k4Bt.setBackgroundResource(R.drawable.copy_bt_bg);
        }

        if (ExitApplication.copyCode.equalsIgnoreCase("")) {
            k1Bt.setBackgroundResource(R.drawable.copy_bt_bg2);
            k2Bt.setBackgroundResource(R.drawable.copy_bt_bg);
            k3Bt.setBackgroundResource(R.drawable.copy_bt_bg);
            k4Bt.setBackgroundResource(R.drawable.copy_bt_bg2);
        }

        if (ExitApplication.copyCode.equalsIgnoreCase("")) {
            k1Bt.setBackgroundResource(R.drawable.copy_bt_bg);
            k2Bt.setBackgroundResource(R.drawable.copy_bt_bg2);
            k3Bt.setBackgroundResource(R.drawable.copy_bt_bg);
            k4Bt.setBackgroundResource(R.drawable.copy_bt_bg2);
        }

        if (ExitApplication.copyCode.equalsIgnoreCase("")) {
            k1Bt.setBackgroundResource(R.drawable.copy_bt_bg2);
            k2Bt.setBackgroundResource(R.drawable.copy_bt_bg2);
            k3Bt.setBackgroundResource(R.drawable.copy_bt_bg);
            k4Bt.setBackgroundResource(R.drawable.copy_bt_bg2);
        }

        if (ExitApplication.copyCode.equalsIgnoreCase("")) {
            k1Bt.setBackgroundResource(R.drawable.copy_bt_bg);
            k2Bt.setBackgroundResource(R.drawable.copy_bt_bg);
            k3Bt.setBackgroundResource(R.drawable.copy_bt_bg2);
            k4Bt.setBackgroundResource(R.drawable.copy_bt_bg2);
        }

        if (ExitApplication.copyCode.equalsIgnoreCase("")) {
            k1Bt.setBackgroundResource(R.drawable.copy_bt_bg2);
            k2Bt.setBackgroundResource(R.drawable.copy_bt_bg);
            k3Bt.setBackgroundResource(R.drawable.copy_bt_bg2);
            k4Bt.setBackgroundResource(R.drawable.copy_bt_bg2);
        }

        if (ExitApplication.copyCode.equalsIgnoreCase("")) {
            k1Bt.setBackgroundResource(R.drawable.copy_bt_bg);
            k2Bt.setBackgroundResource(R.drawable.copy_bt_bg2);
            k3Bt.setBackgroundResource(R.drawable.copy_bt_bg2);
            k4Bt.setBackgroundResource(R.drawable.copy_bt_bg2);
        }

        // This last block paints all four slots with copy_bt_bg2; because it is checked last,
        // whenever it matches it overrides every earlier block.
        if (ExitApplication.copyCode.equalsIgnoreCase("")) {
            k1Bt.setBackgroundResource(R.drawable.copy_bt_bg2);
            k2Bt.setBackgroundResource(R.drawable.copy_bt_bg2);
            k3Bt.setBackgroundResource(R.drawable.copy_bt_bg2);
            k4Bt.setBackgroundResource(R.drawable.copy_bt_bg2);
        }
    }
}
