/*
 * Drives an on-screen row of PC keys and four modifier toggles for the remote session. Initialize
 * looks up every button in the given layout, loads the highlighted and normal backgrounds, and
 * attaches click listeners. It must run once before any click or recoverMetaKey call, because
 * those use the button fields. Tapping Shift, Ctrl or Alt only flips a flag and its highlight.
 * Tapping a key button then sends presses for the active modifiers, the key press and release, and
 * the modifier releases in reverse order, and finally clears every toggle, so each modifier
 * applies to one key only.
 */
package rdp.android.androidRdp;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;

import com.api.talririo.R;

public class WindowsKey {
    /**
     * Tag for the Log2 messages written by this class.
     */
    private  static final String TAG="WindowsKey";
    /**
     * Named arguments for sendMetaKey: keyPressed sends the modifier presses and keyReleased sends
     * their releases.
     */
    public static final boolean keyPressed = true;
    public static final boolean keyReleased = false;
    /**
     * Receives every scancode and supplies every timestamp; set once by the constructor.
     */
    Input input;

    /**
     * Toggle state of the four modifier buttons. Each flag is set by its button's listener, read
     * by sendMetaKey and cleared by recoverMetaKey after every key button that calls it. The Win
     * flag is also cleared when Win itself is tapped a second time.
     */
    private boolean isShiftPressed = false;
    private boolean isControlPressed = false;
    private boolean isAltPressed = false;
    private boolean isWinPressed = false;
    /**
     * Backgrounds swapped onto a modifier button to show it as on or off. They are loaded in
     * Initialize, so they are null until it runs, and the same two Drawable objects are set on all
     * four modifier buttons.
     */
    private Drawable highLight;
    private Drawable normal;

    /**
     * Activity whose resources supply the two backgrounds.
     */
    androidRdp _canvasActivity;
    /**
     * Button references filled by Initialize from the layout. All are null before that call, so
     * any listener or helper that touches them depends on Initialize having run.
     */
    Button _checkAlt;
    Button _checkCtrl;
    Button _checkShift;
    Button _checkWin;
    Button _keyDel;
    Button _keyDownArrow;
    Button _keyEnd;
    Button _keyEscape;
    Button _keyF1;
    Button _keyF10;
    Button _keyF11;
    Button _keyF12;
    Button _keyF2;
    Button _keyF3;
    Button _keyF4;
    Button _keyF5;
    Button _keyF6;
    Button _keyF7;
    Button _keyF8;
    Button _keyF9;
    Button _keyHome;
    Button _keyInsert;
    Button _keyLeftArrow;
    Button _keyPageDown;
    Button _keyPageUp;
    Button _keyPause;
    Button _keyPrintScreen;
    Button _keyRightArrow;
    Button _keyScrollLock;
    Button _keyTab;
    Button _keyUpArrow;

    /**
     * 构造
     * @param activity
     * @param input
     */
    WindowsKey(androidRdp activity, Input input)
    {
        // Only stores the collaborators; no view lookup or listener setup happens until
        // Initialize.
        _canvasActivity = activity;
        this.input=input;
    }

    /**
     * 初始化
     * @param v
     */
    public void Initialize(View v)
    {
        Log2.i(TAG, "Initialize..................");

        // Every lookup assumes the layout passed in holds these ids. findViewById returns null for
        // a missing id, and the setOnClickListener calls further down would then throw a
        // NullPointerException.
        _checkShift = (Button)v.findViewById(R.id.button_shift);
        _checkCtrl = (Button)v.findViewById(R.id.button_control);
        _checkAlt = (Button)v.findViewById(R.id.button_alt);
        _checkWin = (Button)v.findViewById(R.id.button_windows);

        //初始化高亮和正常状态的画刷
        highLight = _canvasActivity.getResources().getDrawable(R.drawable.light_key_up_hl_bg);
        normal = _canvasActivity.getResources().getDrawable(R.drawable.light_key_bg);

        _keyTab = (Button)v.findViewById(R.id.button_tab);
        _keyEscape = (Button)v.findViewById(R.id.button_escape);
        _keyPageDown = (Button)v.findViewById(R.id.button_pgdn);
        _keyPageUp = (Button)v.findViewById(R.id.button_pgup);
        _keyHome = (Button)v.findViewById(R.id.button_home);
        _keyEnd = (Button)v.findViewById(R.id.button_end);
        _keyInsert = (Button)v.findViewById(R.id.button_insert);
        _keyPause = (Button)v.findViewById(R.id.button_pause);
        _keyScrollLock = (Button)v.findViewById(R.id.button_scroll_lock);
        _keyPrintScreen = (Button)v.findViewById(R.id.button_print_screen);
        _keyDel = (Button)v.findViewById(R.id.button_delete);
        _keyLeftArrow = (Button)v.findViewById(R.id.button_arrow_left);
        _keyRightArrow = (Button)v.findViewById(R.id.button_arrow_right);
        _keyUpArrow = (Button)v.findViewById(R.id.button_arrow_up);
        _keyDownArrow = (Button)v.findViewById(R.id.button_arrow_down);
        _keyF1 = (Button)v.findViewById(R.id.button_f1);
        _keyF2 = (Button)v.findViewById(R.id.button_f2);
        _keyF3 = (Button)v.findViewById(R.id.button_f3);
        _keyF4 = (Button)v.findViewById(R.id.button_f4);
        _keyF5 = (Button)v.findViewById(R.id.button_f5);
        _keyF6 = (Button)v.findViewById(R.id.button_f6);
        _keyF7 = (Button)v.findViewById(R.id.button_f7);
        _keyF8 = (Button)v.findViewById(R.id.button_f8);
        _keyF9 = (Button)v.findViewById(R.id.button_f9);
        _keyF10 = (Button)v.findViewById(R.id.button_f10);
        _keyF11 = (Button)v.findViewById(R.id.button_f11);
        _keyF12 = (Button)v.findViewById(R.id.button_f12);



        //////////////各个功能按钮////////////////////

        _checkWin.setOnClickListener(new View.OnClickListener() {
            // Unlike the other three toggles, the second tap on Win sends a key as well as
            // clearing the flag: a Win press with flags 0 and a release with 0xc000. Tapping Win
            // twice therefore delivers Win on its own. While the flag is set, Win is instead sent
            // as a modifier around the next key button by sendMetaKey.
            public void onClick(View v)
            {
                if ( !isWinPressed )
                {
                    isWinPressed = true;
                    _checkWin.setBackgroundDrawable(highLight);
                }
                else
                {
                    // The flag is cleared before the scancodes go out, so this Win pair is sent
                    // plain and never through sendMetaKey.
                    isWinPressed = false;
                    _checkWin.setBackgroundDrawable(normal);
                    //发送 Win
                    WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0, 0xdb);
                    WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0xc000, 0xdb);
                }
            }
        });

        // Alt, Ctrl and Shift send nothing when tapped; their flags take effect only when
        // sendMetaKey runs for the next key button.
        _checkAlt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // The flag and the background are changed together so the highlight always mirrors
                // the flag.
                if ( !isAltPressed )
                {
                    isAltPressed = true;
                    _checkAlt.setBackgroundDrawable(highLight);
                }
                else
                {
                    isAltPressed = false;
                    _checkAlt.setBackgroundDrawable(normal);
                }
            }
        });

        // Same toggle pattern as Alt, for Ctrl.
        _checkCtrl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                if ( !isControlPressed )
                {
                    isControlPressed = true;
                    _checkCtrl.setBackgroundDrawable(highLight);
                }
                else
                {
                    isControlPressed = false;
                    _checkCtrl.setBackgroundDrawable(normal);
                }
            }
        });

        // Same toggle pattern, for Shift.
        _checkShift.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if ( !isShiftPressed)
                {
                    isShiftPressed=true;
                    _checkShift.setBackgroundDrawable(highLight);
                }
                else
                {
                    isShiftPressed=false;
                    _checkShift.setBackgroundDrawable(normal);
                }
            }

        });

        //////////////各个功能按钮//////////////////

        /////////////各个快捷键按钮////////////////

        _keyTab.setOnClickListener(new View.OnClickListener()
        {
            // Every key listener follows this four-step order. Modifier presses go out before the
            // key so the remote side sees them held, and their releases follow the key release so
            // the combination is complete. recoverMetaKey comes last because it clears the flags
            // that sendMetaKey reads. Example: with Ctrl and Shift on, tapping Tab sends 42 down,
            // 29 down, 0xf down, 0xf up, 29 up, 42 up, and then both buttons revert to normal.
            public void onClick(View v)
            {
                //发送 ctrl或alt或shift
                sendMetaKey(keyPressed);

                //发送 tab
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0, 0xf);
                // The flags argument is 0 for the press half and 0xc000 for the release half of
                // each pair; every key button except Pause uses this same pair.
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0xc000, 0xf);

                //放开 ctrl或alt或shift
                sendMetaKey(keyReleased);

                //还原功能按钮
                recoverMetaKey();
            }
        });

        // Same sequence as Tab with scancode 0x1. With only Alt on, a tap sends 0x38 down, 0x1
        // down, 0x1 up, 0x38 up.
        _keyEscape.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                //发送 ctrl或alt或shift
                sendMetaKey(keyPressed);
                //发送 esc
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0, 0x1);
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0xc000, 0x1);
                //放开 ctrl或alt或shift
                sendMetaKey(keyReleased);
                //还原功能按钮
                recoverMetaKey();
            }
        });

        // Same sequence as Tab with scancode 0xd3. With Ctrl and Alt on, a tap sends 29 down, 0x38
        // down, 0xd3 down, 0xd3 up, 0x38 up, 29 up, and then clears both toggles.
        _keyDel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                //发送 ctrl或alt或shift
                sendMetaKey(keyPressed);
                //发送 delete
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0, 0xd3);
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0xc000, 0xd3);
                //放开 ctrl或alt或shift
                sendMetaKey(keyReleased);
                //还原功能按钮
                recoverMetaKey();
            }
        });

        // Same sequence as Tab with scancode 0xd2.
        _keyInsert.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                //发送 ctrl或alt或shift
                sendMetaKey(keyPressed);
                //发送 insert
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0, 0xd2);
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0xc000, 0xd2);
                //放开 ctrl或alt或shift
                sendMetaKey(keyReleased);
                //还原功能按钮
                recoverMetaKey();
            }
        });

        // Same sequence as Tab with scancode 0xc7. With Shift on, a tap sends 42 down, 0xc7 down,
        // 0xc7 up, 42 up.
        _keyHome.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                //发送 ctrl或alt或shift
                sendMetaKey(keyPressed);
                //发送 home
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0, 0xc7);
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0xc000, 0xc7);
                //放开 ctrl或alt或shift
                sendMetaKey(keyReleased);
                //还原功能按钮
                recoverMetaKey();
            }
        });

        // Same sequence as Tab with scancode 0xcf; Home and End differ only in this value.
        _keyEnd.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                //发送 ctrl或alt或shift
                sendMetaKey(keyPressed);
                //发送 end
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0, 0xcf);
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0xc000, 0xcf);
                //放开 ctrl或alt或shift
                sendMetaKey(keyReleased);
                //还原功能按钮
                recoverMetaKey();
            }
        });

        // Same sequence as Tab with scancode 0xd1.
        _keyPageDown.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                //发送 ctrl或alt或shift
                sendMetaKey(keyPressed);
                //发送 pagedown
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0, 0xd1);
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0xc000, 0xd1);
                //放开 ctrl或alt或shift
                sendMetaKey(keyReleased);
                //还原功能按钮
                recoverMetaKey();
            }
        });

        // Same sequence as Tab with scancode 0xc9; Page Up and Page Down differ only in this
        // value.
        _keyPageUp.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                //发送 ctrl或alt或shift
                sendMetaKey(keyPressed);
                //发送 pageup
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0, 0xc9);
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0xc000, 0xc9);
                //放开 ctrl或alt或shift
                sendMetaKey(keyReleased);
                //还原功能按钮
                recoverMetaKey();
            }
        });

        // Pause is the one key that does not send a plain press and release pair. It sends six
        // scancodes in a row, 0xe1, 0x1d, 0x45, 0xe1 and 0x9d with flags 0, then 0x1d with 0xc000.
        // The sequence still sits between the modifier presses and releases and ends with
        // recoverMetaKey, like every other key.
        _keyPause.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                //发送 ctrl或alt或shift
                sendMetaKey(keyPressed);
                //发送 pause
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0, 0xe1);
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0, 0x1d);
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0, 0x45);
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0, 0xe1);
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0, 0x9d);
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0xc000, 0x1d);
                //放开 ctrl或alt或shift
                sendMetaKey(keyReleased);
                //还原功能按钮
                recoverMetaKey();
            }
        });

        _keyScrollLock.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                //还原功能按钮
                recoverMetaKey();
            }
        });

        _keyPrintScreen.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                //还原功能按钮
                recoverMetaKey();
            }
        });

        _keyF1.setOnClickListener(new View.OnClickListener()
        {
            // F1 to F10 use consecutive codes from 0x3b to 0x44, so F5 is 0x3b + 4 = 0x3f. Each
            // follows the same sequence as Tab. F11 and F12 are 0x57 and 0x58.
            public void onClick(View v)
            {
                //发送 ctrl或alt或shift
                sendMetaKey(keyPressed);
                //发送 f1
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0, 0x3b);
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0xc000, 0x3b);
                //放开 ctrl或alt或shift
                sendMetaKey(keyReleased);
                //还原功能按钮
                recoverMetaKey();
            }
        });

        // F2 is 0x3b + 1 = 0x3c; the rest of the sequence matches F1.
        _keyF2.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                //发送 ctrl或alt或shift
                sendMetaKey(keyPressed);
                //发送 f2
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0, 0x3c);
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0xc000, 0x3c);
                //放开 ctrl或alt或shift
                sendMetaKey(keyReleased);
                //还原功能按钮
                recoverMetaKey();
            }
        });

        // F3 is 0x3b + 2 = 0x3d.
        _keyF3.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                //发送 ctrl或alt或shift
                sendMetaKey(keyPressed);
                //发送 f3
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0, 0x3d);
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0xc000, 0x3d);
                //放开 ctrl或alt或shift
                sendMetaKey(keyReleased);
                //还原功能按钮
                recoverMetaKey();
            }
        });

        // F4 is 0x3b + 3 = 0x3e. With Alt on, a tap sends 0x38 down, 0x3e down, 0x3e up, 0x38 up.
        _keyF4.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                //发送 ctrl或alt或shift
                sendMetaKey(keyPressed);
                //发送 f4
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0, 0x3e);
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0xc000, 0x3e);
                //放开 ctrl或alt或shift
                sendMetaKey(keyReleased);
                //还原功能按钮
                recoverMetaKey();
            }
        });

        _keyF5.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                //发送 ctrl或alt或shift
                sendMetaKey(keyPressed);
                //发送 f5
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0, 0x3f);
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0xc000, 0x3f);
                //放开 ctrl或alt或shift
                sendMetaKey(keyReleased);
                //还原功能按钮
                recoverMetaKey();
            }
        });

        // F6 is 0x3b + 5 = 0x40.
        _keyF6.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                //发送 ctrl或alt或shift
                sendMetaKey(keyPressed);
                //发送 f6
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0, 0x40);
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0xc000, 0x40);
                //放开 ctrl或alt或shift
                sendMetaKey(keyReleased);
                //还原功能按钮
                recoverMetaKey();
            }
        });

        // F7 is 0x3b + 6 = 0x41.
        _keyF7.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                //发送 ctrl或alt或shift
                sendMetaKey(keyPressed);
                //发送 f7
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0, 0x41);
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0xc000, 0x41);
                //放开 ctrl或alt或shift
                sendMetaKey(keyReleased);
                //还原功能按钮
                recoverMetaKey();
            }
        });

        // F8 is 0x3b + 7 = 0x42.
        _keyF8.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                //发送 ctrl或alt或shift
                sendMetaKey(keyPressed);
                //发送 f8
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0, 0x42);
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0xc000, 0x42);
                //放开 ctrl或alt或shift
                sendMetaKey(keyReleased);
                //还原功能按钮
                recoverMetaKey();
            }
        });

        // F9 is 0x3b + 8 = 0x43.
        _keyF9.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                //发送 ctrl或alt或shift
                sendMetaKey(keyPressed);
                //发送 f9
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0, 0x43);
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0xc000, 0x43);
                //放开 ctrl或alt或shift
                sendMetaKey(keyReleased);
                //还原功能按钮
                recoverMetaKey();
            }
        });

        // F10 is 0x3b + 9 = 0x44, the last value in the consecutive run.
        _keyF10.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                //发送 ctrl或alt或shift
                sendMetaKey(keyPressed);
                //发送 f10
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0, 0x44);
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0xc000, 0x44);
                //放开 ctrl或alt或shift
                sendMetaKey(keyReleased);
                //还原功能按钮
                recoverMetaKey();
            }
        });

        // The run breaks here: F10 is 0x44 but F11 jumps to 0x57, so F11 and F12 cannot be
        // computed from the F1 base.
        _keyF11.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                //发送 ctrl或alt或shift
                sendMetaKey(keyPressed);
                //发送 f11
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0, 0x57);
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0xc000, 0x57);
                //放开 ctrl或alt或shift
                sendMetaKey(keyReleased);
                //还原功能按钮
                recoverMetaKey();
            }
        });

        // Same sequence as F11, one value higher.
        _keyF12.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                //发送 ctrl或alt或shift
                sendMetaKey(keyPressed);
                //发送 f12
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0, 0x58);
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0xc000, 0x58);
                //放开 ctrl或alt或shift
                sendMetaKey(keyReleased);
                //还原功能按钮
                recoverMetaKey();
            }
        });

        // The four arrows differ only in their scancode: left 0xcb, right 0xcd, up 0xc8 and down
        // 0xd0. With Shift on, a tap on left sends 42 down, 0xcb down, 0xcb up, 42 up.
        _keyLeftArrow.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                //发送 ctrl或alt或shift
                sendMetaKey(keyPressed);
                //发送 left
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0, 0xcb);
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0xc000, 0xcb);
                //放开 ctrl或alt或shift
                sendMetaKey(keyReleased);
                //还原功能按钮
                recoverMetaKey();
            }
        });

        // Same sequence as left with 0xcd.
        _keyRightArrow.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                //发送 ctrl或alt或shift
                sendMetaKey(keyPressed);
                //发送 right
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0, 0xcd);
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0xc000, 0xcd);
                //放开 ctrl或alt或shift
                sendMetaKey(keyReleased);
                //还原功能按钮
                recoverMetaKey();
            }
        });

        // Same sequence as left with 0xc8.
        _keyUpArrow.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                //发送 ctrl或alt或shift
                sendMetaKey(keyPressed);
                //发送 up
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0, 0xc8);
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0xc000, 0xc8);
                //放开 ctrl或alt或shift
                sendMetaKey(keyReleased);
                //还原功能按钮
                recoverMetaKey();
            }
        });

        // Same sequence as left with 0xd0.
        _keyDownArrow.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                //发送 ctrl或alt或shift
                sendMetaKey(keyPressed);
                //发送 down
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0, 0xd0);
                WindowsKey.this.input.sendScancode(WindowsKey.this.input.getTime(), 0xc000, 0xd0);
                //放开 ctrl或alt或shift
                sendMetaKey(keyReleased);
                //还原功能按钮
                recoverMetaKey();
            }
        });

        //////////////各个快捷键按钮/////////////////
    }

    /**
     * 发送功能键
     * @param state
     */
    public void sendMetaKey(boolean state)
    {
        // The press branch walks Shift (42), Ctrl (29), Alt (0x38) and Win (0xdb) in that order,
        // and the release branch walks them in reverse, so the pairs nest around the key. With no
        // toggle set, neither branch sends anything and only the log line is written. Both calls
        // read the live flags, so the toggles must not change between the press call and the
        // release call.
        if (state)
        {
            Log2.i(TAG,"Meta key pressed......");

            if ( isShiftPressed )
                input.sendMetaKeyScancode(input.getTime(), 0, 42);
            if ( isControlPressed  )
                input.sendMetaKeyScancode(input.getTime(), 0, 29);
            if ( isAltPressed )
                input.sendMetaKeyScancode(input.getTime(), 0, 0x38);
            if ( isWinPressed )
                input.sendMetaKeyScancode(input.getTime(), 0, 0xdb);
        }
        else
        {
            Log2.i(TAG,"Meta key released......");

            // Reverse of the press order above, using the 0xc000 release flags.
            if ( isWinPressed )
                input.sendMetaKeyScancode(input.getTime(), 0xc000, 0xdb);//Win键的值
            if ( isAltPressed )
                input.sendMetaKeyScancode(input.getTime(), 0xc000, 0x38);
            if ( isControlPressed )
                input.sendMetaKeyScancode(input.getTime(), 0xc000, 29);
            if ( isShiftPressed )
                input.sendMetaKeyScancode(input.getTime(), 0xc000, 42);
        }
    }

    /**
     * 还原功能键
     */
    void recoverMetaKey()
    {
        // Clears only the toggles that are set and resets their backgrounds. It must run after
        // sendMetaKey(keyReleased): if it ran first, the release branch would find every flag
        // false and send no modifier releases.
        if (isShiftPressed)
            recoverShiftKey();
        if (isControlPressed)
            recoverControlKey();
        if (isAltPressed)
            recoverAltKey();
        if (isWinPressed)
            recoverWinKey();
    }

    /**
     * Each recover helper resets the flag and its button background together, keeping them in
     * step. They use the button fields, so Initialize must have run.
     */
    private void recoverShiftKey()
    {
        isShiftPressed = false;
        _checkShift.setBackgroundDrawable(normal);
    }

    /**
     * Ctrl counterpart of recoverShiftKey.
     */
    private void recoverControlKey()
    {
        isControlPressed=false;
        _checkCtrl.setBackgroundDrawable(normal);
    }

    /**
     * Alt counterpart of recoverShiftKey.
     */
    private void recoverAltKey()
    {
        isAltPressed=false;
        _checkAlt.setBackgroundDrawable(normal);
    }

    /**
     * Win counterpart; it leaves the Win button in the same state as a second tap on Win, but
     * sends no scancodes.
     */
    private void recoverWinKey()
    {
        isWinPressed=false;
        _checkWin.setBackgroundDrawable(normal);
    }
}
