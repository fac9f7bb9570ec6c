/*
 * Forwards text committed by the soft keyboard to the remote session. Each character goes out as a
 * scancode press and release, wrapped in a scancode 42 press and release when its table entry is
 * flagged, or as a Unicode value when no entry matches.
 */
package rdp.android.androidRdp;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

public class RdpInputConnection extends BaseInputConnection {
	
	public RdpInputConnection(View targetView, boolean fullEditor) {
		super(targetView, fullEditor);
	}
		
	@Override
	public boolean commitText(CharSequence text, int newCursorPosition){
		int count = text.length();
		
		for(int i=0; i<count; i++){
			// All events for one character share this single timestamp.
			int time  = Input.getTime();
			Scancode scancode = Input.scancodeFind(text.charAt(i));
			
			if( scancode != null){//判断扫描集合中是否能找到对应的键
				if(scancode.getFlag()){	//判断该键 是否需要组合SHIFT键
					rdpjni.input(time, Input.RDP_INPUT_SCANCODE, 0, 42,0);
				}
				rdpjni.input(time, Input.RDP_INPUT_SCANCODE, 0, scancode.getScancode(),0);
				rdpjni.input(time, Input.RDP_INPUT_SCANCODE, Input.RDP_KEYRELEASE, scancode.getScancode(),0);
				if(scancode.getFlag()){	//判断该键是否组合SHIFT
					rdpjni.input(time, Input.RDP_INPUT_SCANCODE, Input.RDP_KEYRELEASE, 42,0);
				}
			}else{//没有找到对应的键，
				int unicode =Input.chinaToUnicode(text.charAt(i));//转码 
				rdpjni.inputUnicode(time, unicode);
			}
		}
		
		return true;
		}
	
	
	
	@Override
	public boolean sendKeyEvent(KeyEvent event) {
		// Raises the shared androidRdp.sendKeyOccur flag before the default key handling runs.
		androidRdp.sendKeyOccur = true;
		return super.sendKeyEvent(event);
	}
}
