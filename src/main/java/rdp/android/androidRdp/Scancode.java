/*
 * Immutable entry pairing a character with its scancode, plus a flag telling callers to wrap it in
 * scancode 42.
 */
package rdp.android.androidRdp;

class Scancode {
	
	private char c;
	private int scancode;
	private boolean codeFlag;
	
	Scancode(char _c,int _scancode,boolean flag){
		c=_c;
		scancode=_scancode;
		codeFlag=flag;
	}
	
	boolean match(char _c){
		return c == _c;
	}
	
	int getScancode(){
		return scancode;
	}
	
	boolean getFlag(){
		return codeFlag;
	}
}
