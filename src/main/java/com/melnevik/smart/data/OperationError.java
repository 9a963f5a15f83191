/*
 * Describes a failed operation on an if-then rule, a scene or another target, and turns it into a
 * message for the user. toString chooses localized strings from the app context by nReason. It
 * adds nType's label and nNumber where the reason calls for them.
 */
package com.melnevik.smart.data;

import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smarthome1.R;

public class OperationError {

    /**
     *  if/sc/dev not exist, refresh
     */
    public static final int ERR_NOT_EXIST = 1;

    /**
     *  please del  if relate to it first
     */
    public static final int ERR_DEL_OTHER_FIRST = 2;

    /**
     *  please check if door/windows opens in area xx.
     */
    public static final int ERR_DOOR_OPEN = 3;


    public static final int TYPE_IFTTT = 1;
    public static final int TYPE_SCENE = 2;
    public static final int TYPE_OPEN = 3;

    public int nType;
    public int nReason;
    public int nNumber;
    public int nCmd;

    @Override
    public String toString() {
        String strRet = "";
        // An unknown nReason falls through to default and yields the empty string.
        switch (nReason) {
            case ERR_NOT_EXIST:
                strRet = MyAppContext.getInstance().getString(R.string.not_exist_press_refresh);
                break;
            case ERR_DEL_OTHER_FIRST:
                strRet = MyAppContext.getInstance().getString(R.string.please_del_otherfirst);
                // Only if-then and scene types get a label; for TYPE_OPEN or any other type the
                // message ends after the base text, without nNumber.
                switch (nType) {
                    case TYPE_IFTTT:
                        strRet += ":\r\n" + MyAppContext.getInstance().getString(R.string.ifthen);
                        strRet += ":" + nNumber+"\r\n";
                        break;
                    case TYPE_SCENE:
                        strRet += ":\r\n" + MyAppContext.getInstance().getString(R.string.scene);
                        strRet += ":" + nNumber+"\r\n";
                        break;
                    default:
                        break;
                }

                break;
            case ERR_DOOR_OPEN:
                strRet = "";
                strRet += MyAppContext.getInstance().getString(R.string.need_check_smartzone);
                // nNumber is printed as the zone number, so 4 gives a second line ending in ":4".
                strRet += ":\r\n" + MyAppContext.getInstance().getString(R.string.zone_no) + ":" + nNumber;
                break;
            default:
                break;
        }

        return strRet;
    }
}
