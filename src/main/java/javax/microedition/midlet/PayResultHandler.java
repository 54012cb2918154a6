/*
 * Handles a payment result whose obj is the result string, and acts only on code 1. It clears the
 * MIDlet's session, checks the string's signature with SignChecker and shows a dialog with the
 * outcome. Any exception thrown while handling is printed and then dropped.
 */
package javax.microedition.midlet;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import sign.DialogHelper;
import sign.SignChecker;

final class PayResultHandler extends Handler
{
    final MIDlet midlet;
    
    PayResultHandler(MIDlet p_midlet)
    {
        midlet = p_midlet;
    }
    
    @Override
    public final void handleMessage(Message p_msg)
    {
    	try {
    		String strRet = (String) p_msg.obj;
    		
    		Log.e(MIDlet.TAG, strRet);
    		switch (p_msg.what) {
    		case 1:
    			midlet.clearSession();
    			
    			try {
    				String keyValue = MIDlet.TAG;
    				
    				int statusStart = strRet.indexOf("resultStatus=");
    				// The status is the text between resultStatus= and ;memo=, so
    				// resultStatus={6001};memo= gives {6001}. Without ;memo=, substring throws and
    				// the catch shows the raw string.
    				keyValue = strRet.substring("resultStatus=".length() + statusStart, strRet.indexOf(";memo="));
    				// 获取返回数据的验证结果
    				int ret = new SignChecker(strRet).verifySign();
    				// A verifySign result of 1 shows the alert whatever the status is.
    				if(ret==1){
    					{
    						DialogHelper.show(midlet, "提示", midlet.getResources().getString(2131034132),android.R.drawable.ic_dialog_alert);
    					}
    				} else {
    					if(keyValue.equals("{9000}")){
    						DialogHelper.show(midlet, "提示",midlet.getResources().getString(2131034133),2130837506);
    					}else if (keyValue.equals("{6001}")) {
    						/*
    						 * 用户中途取消
    						 */
    						DialogHelper.show(midlet, "提示","操作已经取消",2130837506);
    					} else {
    						DialogHelper.show(midlet, "提示", "状态码:" + keyValue,2130837506);
    					}
    				}
    				
    			} catch (Exception e) {
    				e.printStackTrace();
    				
    				{
    					DialogHelper.show(midlet, "提示", strRet,2130837506);
    				}
    			}
    			break;
    		default:
    			break;
    		}
            super.handleMessage(p_msg);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
