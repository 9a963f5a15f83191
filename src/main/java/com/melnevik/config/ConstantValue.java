/*
 * Groups the integer codes the program exchanges and compares: a port, timeouts, command ids,
 * result codes, and enumerations in static nested classes for IR keys, languages, notices, device
 * and sensor types, per-sensor action codes and zero-based field indexes. Every member is a public
 * static final int with a constant initializer, so each is a compile-time constant that the Java
 * compiler copies into any class reading it. A changed value therefore takes effect in other
 * classes only after they are recompiled. The nested classes hold only constants and are reached
 * by qualified name, such as ConstantValue.SensorType.TYPE_DOOR, with no instance needed. Being
 * compile-time constants, the values can also serve as switch case labels.
 */
package com.melnevik.config;

public class ConstantValue {
    public final static int IPC_PORT = 12368;
    /**
     * Written as a product, 10*60 evaluates to 600 at compile time and is still a constant
     * expression; its unit is set by the code that uses it.
     */
    public final static int VERIFICATION_TIMEOUT = 10*60;
    /**
     * PULL_STATUS_DONE and PULL_STATUS_FAIL start a consecutive run of result codes that
     * DEV_OFFLINE (202) and DEV_LIST_NULL (203) continue, 200 to 203.
     */
    public final static int PULL_STATUS_DONE = 200;
    public final static int PULL_STATUS_FAIL = 201;
    /**
     * The transfer timeout (8000) exceeds the direct one (5000) by 3000, in whatever unit the
     * caller applies.
     */
    public final static int OPERATE_TRANS_TIME_OUT = 8000;
    public final static int OPERATE_DIRECT_TIME_OUT = 5000;

    /**
     * IR remote key codes
     */
    public static class E_IR_KEY {
        /**
         * IR_NO_KEY (0) is the only value below 1. Digit keys 1 to 9 use their own digit, while
         * key 0 takes 10, so a digit d maps to d except that 0 maps to 10.
         */
        public static final int IR_NO_KEY = 0;
        public static final int IR_KEY_1 = 1;
        public static final int IR_KEY_2 = 2;
        public static final int IR_KEY_3 = 3;
        public static final int IR_KEY_4 = 4;
        public static final int IR_KEY_5 = 5;
        public static final int IR_KEY_6 = 6;
        public static final int IR_KEY_7 = 7;
        public static final int IR_KEY_8 = 8;
        public static final int IR_KEY_9 = 9;
        public static final int IR_KEY_0 = 10;
        /**
         * Codes 11 to 27 continue one step at a time through power, navigation, mode and TV keys;
         * 28 to 36 are not assigned in this class.
         */
        public static final int IR_KEY_POWERON = 11;
        public static final int IR_KEY_POWEROff = 12;
        public static final int IR_KEY_UP = 13;
        public static final int IR_KEY_DOWN = 14;
        public static final int IR_KEY_LEF = 15;
        public static final int IR_KEY_RIGHT = 16;
        public static final int IR_KEY_OK = 17;
        public static final int IR_KEY_AUTO = 18;
        public static final int IR_KEY_HEAT = 19;
        public static final int IR_KEY_REFRI = 20;
        public static final int IR_KEY_TRANS = 21;

        public static final int IR_TV_POWER = 22;
        public static final int IR_TV_MUTE = 23;
        public static final int IR_TV_SOURCE = 24;
        public static final int IR_TV_VOL_PLUS = 25;

        public static final int IR_TV_VOL_MINUS = 26;
        public static final int IR_TV_CH_UP = 27;


        /**
         * Air-conditioner temperatures follow code = temperature + 23, one step per degree: 14C
         * gives 37, 22C gives 45 and 30C ends at 53.
         */
        public static final int IR_AIRCONDITION_14C = 37;


        public static final int IR_AIRCONDITION_15C = 38;


        public static final int IR_AIRCONDITION_16C = 39;


        public static final int IR_AIRCONDITION_17C = 40;


        public static final int IR_AIRCONDITION_18C = 41;


        public static final int IR_AIRCONDITION_19C = 42;


        public static final int IR_AIRCONDITION_20C = 43;


        public static final int IR_AIRCONDITION_21C = 44;


        public static final int IR_AIRCONDITION_22C = 45;


        public static final int IR_AIRCONDITION_23C = 46;


        public static final int IR_AIRCONDITION_24C = 47;


        public static final int IR_AIRCONDITION_25C = 48;


        public static final int IR_AIRCONDITION_26C = 49;


        public static final int IR_AIRCONDITION_27C = 50;


        public static final int IR_AIRCONDITION_28C = 51;


        public static final int IR_AIRCONDITION_29C = 52;


        public static final int IR_AIRCONDITION_30C = 53;


        /**
         * 0x25 is 37 and 0x45 is 69, so this span begins at the same value as IR_AIRCONDITION_14C
         * and contains every air-conditioner code up to 53.
         */
        public static final int IR_USER_DEFINE_START = 0x25;
        public static final int IR_USER_DEFINE_END = 0x45;

    }

    /**
     * 语言表
     */
    public static class language {
        /**
         * Language ids run 1 to 34 with no gaps and no 0, so no constant here names a language
         * with 0; en_GB takes 31, far from en at 1, so ids are not grouped by base language.
         */
        public final static int e_language_en = 1;
        public final static int e_language_zh_Hans = 2;
        public final static int e_language_fr = 3;
        public final static int e_language_de = 4;
        public final static int e_language_ja = 5;//nihon language
        public final static int e_language_nl = 6;//Netherlands
        public final static int e_language_it = 7;//Italia
        public final static int e_language_es = 8;//Spanish
        public final static int e_language_pt = 9;//Portugal,Brasil
        public final static int e_language_pt_PT = 10;//Portugal
        public final static int e_language_da = 11;//Danish
        public final static int e_language_fi = 12;//suomi
        public final static int e_language_nb = 13;//Norsk bokmål
        public final static int e_language_sv = 14;//svenska
        public final static int e_language_ko = 15;
        public final static int e_language_zh_Hant = 16;
        public final static int e_language_ru = 17;
        public final static int e_language_pl = 18;
        public final static int e_language_tr = 19;
        public final static int e_language_uk = 20;
        public final static int e_language_ar = 21;
        public final static int e_language_hr = 22;
        public final static int e_language_cs = 23;
        public final static int e_language_el = 24;
        public final static int e_language_he = 25;
        public final static int e_language_ro = 26;
        public final static int e_language_sk = 27;
        public final static int e_language_th = 28;
        public final static int e_language_id = 29;
        public final static int e_language_ms = 30;
        public final static int e_language_en_GB = 31;
        public final static int e_language_ca = 32;
        public final static int e_language_hu = 33;
        public final static int e_language_vi = 34;
    }

    /**
     * host notice codes
     */
    public static class AlarmMessage {
        /**
         * Notice codes 0x01 to 0x08 are consecutive, and each event sits next to its reverse:
         * power fail and recover at 1 and 2, WiFi available and disconnect at 7 and 8.
         */
        public static final int NOTICE_AcPowerFail = 0x01;
        public static final int NOTICE_AcPowerRecoer = 0x02;
        public static final int NOTICE_Disarm = 0x03;
        public static final int NOTICE_AwayArm = 0x04;
        public static final int NOTICE_HomeArm = 0x05;
        public static final int NOTICE_HostLowVolt = 0x06;
        public static final int NOTICE_WifiAvailable = 0x07;
        public static final int NOTICE_wifiDisconnect = 0x08;
    }

    /**
     * Alarm Notice Type
     */
    public static class NotificationType{
        /**
         * Host and sensor each have an alarm and a push form; odd values are alarms and even
         * values are pushes.
         */
        public static final int HOST_ALARM = 0x01;
        public static final int HOST_PUSH = 0x02;
        public static final int SENSOR_ALARM = 0x03;
        public static final int SENSOR_PUSH = 0x04;
    }

    /***
     * 指令id
     */
    public static final int E_tsv_atcmd = 1;
    public static final int GET_HOST_NET_INFO = 204;

    public static final int E_tsv_gethoststatus = 100;
    public static final int E_tsv_sethoststatus = 101;

    public static final int E_tsv_getarealist = 102;
    public static final int E_tsv_setsinglearea = 103;

    public static final int E_tsv_getrelay = 104;
    public static final int E_tsv_setrelay = 105;

    public static final int E_tsv_gethostconfig = 106;
    public static final int E_tsv_sethostconfig = 107;

    public static final int E_tsv_setalmphone = 108;
    public static final int E_tsv_getSiren = 110;
    public static final int E_tsv_setSiren = 111;
    public static final int E_tsv_getHistory = 112;
    public static final int E_tsv_ctrldevice = 113;
    public static final int E_tsv_getalmphone = 114;
    public static final int E_tsv_getautoarm = 115;
    public static final int E_tsv_setNoticeFlag = 116;
    public static final int E_tsv_getNoticeFlag = 117;
    public static final int E_tsv_setFactory = 118;
    public static final int E_tsv_getAlarm = 119;
    public static final int E_tsv_openLog = 122;
    public static final int E_tsv_delSensor = 131;
    public static final int E_tsv_addSensor = 156;
    public static final int E_tsv_setautoarm = 109;

    public static final int E_tsv_addDevice = 134;
    public static final int E_tsv_regDevice = 135;
    public static final int E_tsv_delDevice = 136;
    public static final int E_tsv_controlDev = 137;

    public static final int E_tsv_getDeviceList = 138;
    public static final int E_tsv_getSingleDevice = 139;
    public static final int E_tsv_setSingleDevice = 140;

    public static final int E_tsv_getRoomInfo = 142;

    /**
     * Here the setter (141) is one below its getter (142), the reverse of the get-then-set order
     * used by host status (100/101), area list, relay and host config.
     */
    public static final int E_tsv_setRoomInfo = 141;
    public static final int E_tsv_addScene = 143;
    public static final int E_tsv_delScene = 144;
    public static final int E_tsv_ctlScene = 145;
    public static final int E_tsv_getSceneIndex = 146;
    public static final int E_tsv_getSingleScene = 147;
    public static final int E_tsv_setSingleScene = 148;
    public static final int E_tsv_getRoomAndScene = 149;

    public static final int E_tsv_addIFTTT = 150;
    public static final int E_tsv_delIFTTT = 151;
    public static final int E_tsv_getIftttIndex = 152;
    public static final int E_tsv_getSingleIFTTT = 153;
    public static final int E_tsv_setSingleIFTTT = 154;
    public static final int E_tsv_learn = 157;
    public static final int E_tsv_addRoom = 158;
    public static final int E_tsv_delRoom = 159;
    public static final int E_tsv_getUserDataCrc = 160;
    public static final int E_tsv_tellHostRegisterResult = 162;
    public static final int E_tsv_cancel_learn_sensor = 163;
    public static final int E_tsv_req_timer_id = 164;
    public static final int E_tsv_getFPLockList = 165;
    public static final int E_tsv_setFPLockName = 166;
    public static final int E_tsv_getFPLockUserName = 167;
    public static final int E_tsv_setFPLockUserName = 168;
    public static final int E_tsv_from_dev_notify = 170;
    /**
     * From 200 upward the decimal ids are sparse: only 200, 204, 224 and 230 to 233 are used.
     */
    public static final int E_tsv_getLog = 200;
    public static final int E_tsv_getDeviceStatus = 224;
    /**
     * SIA and CID parameters each take a get-then-set pair, 230/231 and 232/233.
     */
    public static final int  E_tsv_getSiaParam = 230;
    public static final int  E_tsv_setSiaParam = 231;
    public static final int  E_tsv_getCidParam = 232;
    public static final int  E_tsv_setCidParam = 233;

    /**
     * Ipc内部指令ID
     */

    public static final int E_SRV_DEL_ALL_SENSOR = 0xCA;
    public static final int E_SRV_DEL_ALL_DEVICE = 0xCB;
    public static final int E_SRV_DEL_ALL_SCENE = 0xCC;
    public static final int E_SRV_DEL_ALL_IFTTT = 0xCD;
    /**
     * 0xDF (223) is declared among the delete-all ids, although its value comes right after
     * E_SRV_CANCEL_REGISTER (0xDE).
     */
    public static final int E_SRV_DEL_ALL_LK = 0xDF;
    public static final int E_SRV_APMODE_GET_INFO = 0xCE;
    public static final int E_SRV_APMODE_BONDING = 0xCF;

    public static final int E_SRV_DIRECT_ALM_MSG = 0xD0;
    public static final int E_SRV_FORCE_ARM = 0xD1;

    public static final int E_SRV_DOWNLOAD_TTS = 0xD2;
    /**
     * This id carries the E_tsv prefix yet takes 0xD3 (211) from the hex sequence between 0xD2 and
     * 0xD4.
     */
    public static final int E_tsv_sendMessageReturn = 0xD3;

    public static final int E_SRV_GET_AP_INFO = 0xD4;
    public static final int E_SRV_SET_AP_INFO = 0xD5;
    public static final int E_SRV_SWITCH_AP = 0xD6;

    public static final int E_SRV_START_SCAN_APLIST = 0xD7;
    public static final int E_SRV_GET_APLIST = 0xD8;
    public static final int E_SRV_RECORD_AUD = 0xD9;

    public static final int E_SRV_PING_BY_GPRS = 0xDA;
    public static final int E_SRV_GET_PING_RET = 0xDB;
    //ir remote
    public static final int E_SRV_REGISTER_IR_KEY = 0xDC;
    /**
     * Registering, clearing and cancelling IR keys take three consecutive ids, 0xDC to 0xDE (220
     * to 222).
     */
    public static final int E_SRV_CLEAR_IR_KEY = 0xDD;
    public static final int E_SRV_CANCEL_REGISTER = 0xDE;

    /**
     * 0xE2 and 0xE3 are 226 and 227, so the battery upgrade pair sits between
     * E_tsv_getDeviceStatus (224) and E_tsv_getSiaParam (230).
     */
    public static final int E_SRV_START_BAT_UPGRADE = 0xE2;
    public static final int E_SRV_STOP_BAT_UPGRADE = 0xE3;

    /**
     * The physical remote ids 0xEE to 0xF0 are 238 to 240, the highest command values in this
     * class.
     */
    public static final int E_SRV_ADD_IREMOTE = 0xEE;//注册实体遥控器
    public static final int E_SRV_DEL_IRREMOTE = 0xEF;//删除实体遥控器
    public static final int E_SRV_GET_IRREMOTE_LIST = 0xF0;//获取实体遥控器列表




    /**
     * Arm lines are numbered 1 to 3, with the 24-hour line first; no constant in this group takes
     * 0.
     */
    public static final int ARM_IN_24HOUR_LINE = 1;
    public static final int ARM_IN_1ST_LINE = 2;
    public static final int ARM_IN_2ND_LINE = 3;


    /**
     * Device commands run 1 to 9. Test zone stands alone at 1, and after it each new command is
     * followed by its delete on the next value.
     */
    public static final int Device_Cmd_TestZone = 1;
    public static final int Device_Cmd_NewZone = 2;
    public static final int Device_Cmd_DelZone = 3;
    public static final int Device_Cmd_newdev = 4;
    public static final int Device_Cmd_deldev = 5;
    public static final int Device_Cmd_newscene = 6;
    public static final int Device_Cmd_delscene = 7;
    public static final int Device_Cmd_newfttt = 8;
    public static final int Device_Cmd_delfttt = 9;

    public static final int DEV_OFFLINE = 202;

    public static final int OnOffNotZoreOrOne=2;
    public static final int DEV_LIST_NULL = 203;


    /***
     * 通知类型
     */
    public static class NotifyType {
        /**
         * Notify types 1 to 11 are fixed events. Arm, home arm and disarm appear twice: as host
         * notifications (1 to 3) and as remote key presses (6 to 8), in the same order.
         */
        public static final int E_NOTIFY_AWAYARM = 1;
        public static final int E_NOTIFY_HOMEARM = 2;
        public static final int E_NOTIFY_DISARM = 3;
        public static final int E_NOTIFY_SENSOR_LOW_POWER = 4;
        public static final int E_NOTIFY_DOOR_CLOSE = 5;
        public static final int E_REMOTE_ARM_PRESS = 6;
        public static final int E_REMOTE_HOME_ARM_PRESS = 7;
        public static final int E_REMOTE_DISARM_PRESS = 8;
        public static final int E_REMOTE_SOS_PRESS = 9;
        public static final int E_NOTIFY_DOOR_ERROR = 10;
        public static final int E_ARMLINE_DOOR_OPEN = 11;

        /**
         * Values from 100 up are set apart from the fixed events 1 to 11, leaving 12 to 99
         * unassigned.
         */
        public static final int E_SENSOR_NOTIFY_ID_START = 100;
    }


    /**
     * These values are used as positions, so they start at 0 and run without gaps to 5.
     */
    public static class E_CRC_INDEX {
        public static final int INDEX_SENSOR = 0x00;
        public static final int INDEX_DEVLIST = 0x01;
        public static final int INDEX_History = 0x02;
        public static final int INDEX_SCENE = 0x03;
        public static final int INDEX_IFTTT = 0x04;
        public static final int INDEX_FingerPrint = 0x05;
    }


    /**
     * Ten sensor field indexes, consecutive from 0x00 to 0x09.
     */
    public static class E_INDEX_SET_SENSOR {
        public static final int INDEX_SENSOR_Name = 0x00;
        public static final int INDEX_SENSOR_DeviceNo = 0x01;
        public static final int INDEX_SENSOR_RoomID = 0x02;
        public static final int INDEX_SENSOR_DevType = 0x03;
        public static final int INDEX_SENSOR_SubDevType = 0x04;
        public static final int INDEX_SENSOR_TimeOut = 0x05;
        public static final int INDEX_SENSOR_UserFlag_2Byte = 0x06;
        public static final int INDEX_SENSOR_InterFace_baudRate = 0x07;
        public static final int INDEX_SENSOR_InterFace_Protocol = 0x08;
        public static final int INDEX_SENSOR_InterFace_RecCheck_1Byte = 0x09;

    }

    /**
     * Three room field indexes from 0; unlike the other index groups, each name repeats the class
     * name as its prefix.
     */
    public static class E_INDEX_ROOM {
        public static final int E_INDEX_ROOM_roomType = 0;
        public static final int E_INDEX_ROOM_NO = 1;
        public static final int E_INDEX_ROOM_Name = 2;
    }



    /**
     * Eleven system setting indexes, 0x00 to 0x0A (10), each marked as a byte field.
     */
    public static class E_INDEX_SYSTEM {
        public static final int INDEX_SYSTEM_AlarmTime = 0x00;//byte
        public static final int INDEX_SYSTEM_ArmDelay = 0x01;//byte
        public static final int INDEX_SYSTEM_AlarmDelay = 0x02;//byte
        public static final int INDEX_SYSTEM_BackLightTime = 0x03;//byte
        public static final int INDEX_SYSTEM_AlarmVolum = 0x04;//byte
        public static final int INDEX_SYSTEM_SpeechVolum = 0x05;//byte
        public static final int INDEX_SYSTEM_RingTimes = 0x06;//byte
        public static final int INDEX_SYSTEM_Language = 0x07;//byte
        public static final int INDEX_SYSTEM_KeyToneVolum = 0x08;//byte
        public static final int INDEX_SYSTEM_TIMEZONE = 0x09;//byte
        public static final int INDEX_SYSTEM_GSMVOL = 0x0A;//byte
    }

    /**
     * Siren field indexes 0 to 2, consecutive from zero like the other index groups.
     */
    public static class E_INDEX_SIREN {
        /**
         * 警号列表
         */
        public static final int INDEX_SIREN_name = 0x00;
        public static final int INDEX_SIREN_link = 0x01;
        public static final int INDEX_SIREN_time = 0x02;
    }


    /**
     * for IFTTT
     */

    public static class IFType {
        /**
         * IFType and IfTargetType both give sensor 1 and timer or time 2, so values from the two
         * groups compare equal case for case.
         */
        public static final int TYPE_SENSOR = 1;
        public static final int TYPE_TIMER = 2;
    }

    public static class IfTargetType {
        public static final int IF_TARGET_SENSOR = 1;
        public static final int IF_TARGET_TIME = 2;
    }

    /**
     * Then-side targets: 1 is a device and 2 a scene; no constant here takes 0.
     */
    public static class ThenType {
        public static final int TYPE_DEVICE = 1;
        public static final int TYPE_SCENE = 2;
    }

    /**
     * 0 is the default push, and values 1 to 3 select the special behaviours named.
     */
    public static class SpecialPush {
        public static final int e_specialpush_default = 0;
        public static final int e_specialpush_request_lockopen = 1;
        public static final int e_specialpush_enter_url = 2;
        public static final int e_specialpush_show_message = 3;
    }


    /**
     * Fifteen IFTTT field indexes numbered 0 to 14. The hex run stops at 0x09 (9) and the list
     * continues in decimal at 10, so there is no gap or repeat where the notation changes.
     */
    public static class E_INDEX_IFTTT {
        public static final int INDEX_IFTTT_iftttName = 0x00;//devname
        public static final int INDEX_IFTTT_No = 0x01;
        public static final int INDEX_IFTTT_ifSensorType = 0x02;//byte
        public static final int INDEX_IFTTT_ifSensorId = 0x03;
        public static final int INDEX_IFTTT_ifData = 0x04;//byte
        public static final int INDEX_IFTTT_thenDevType = 0x05;//byte
        public static final int INDEX_IFTTT_thenDevID = 0x06;
        public static final int INDEX_IFTTT_DevIDNode = 0x07;
        public static final int INDEX_IFTTT_CmdId = 0x08;
        public static final int INDEX_IFTTT_TimeOut = 0x09;
        public static final int INDEX_IFTTT_TimeOutCmdId = 10;

        /**
         * Indexes 11 to 13 are the timer fields and 14 the enable flag, placed after the if, then
         * and time-out fields.
         */
        public static final int INDEX_IFTTT_Timer_Flg = 11;
        public static final int INDEX_IFTTT_Timer_Hour = 12;
        public static final int INDEX_IFTTT_Timer_Minute = 13;
        public static final int INDEX_IFTTT_Enable = 14;
    }


    /**
     * Five scene field indexes, 0 to 4; the action count at 3 comes directly before the actions at
     * 4.
     */
    public static class E_INDEX_SCENE {
        public static final int E_INDEX_SCENE_SceneName = 0;
        public static final int E_INDEX_SCENE_SceneNo = 1;
        public static final int E_INDEX_SCENE_SceneType = 2;
        public static final int E_INDEX_SCENE_actionsNum = 3;
        public static final int E_INDEX_SCENE_Actions = 4;
    }


    /**
     * Five calendar indexes, 0 to 4: availability first, then arm hour and minute, then disarm
     * hour and minute.
     */
    public static class E_INDEX_CALANDER {
        public static final int INDEX_CALANDER_TimerAvailable = 0x00;//byte
        public static final int INDEX_CALANDER_ArmHour = 0x01;//byte
        public static final int INDEX_CALANDER_ArmMinute = 0x02;//byte
        public static final int INDEX_CALANDER_DisArmHour = 0x03;//byte
        public static final int INDEX_CALANDER_DisArmMinute = 0x04;//byte
    }

    /**
     * Upgrade field indexes 0 to 4, consecutive from zero.
     */
    public static class E_INDEX_UPGRADE {
        public static final int INDEX_UPGRADE_URL = 0x00;
        public static final int INDEX_UPGRADE_MD5 = 0x01;
        public static final int INDEX_UPGRADE_WIFIFLAG = 0x02;
        public static final int INDEX_UPGRADE_MCUFLAG = 0x03;
        public static final int INDEX_UPGRADE_TYPE = 0x04;
    }


    /**
     * Four log field indexes, 0 to 3. By the pattern on INDEX_ALARMLOG_TIME, the time value is 14
     * characters long (4+2+2+2+2+2).
     */
    public static class E_INDEX_ALARMLOG {
        public static final int INDEX_ALARMLOG_ID = 0x00;
        public static final int INDEX_ALARMLOG_TIME = 0x01;//yyyyMMddhhmmss

        public static final int INDEX_ALARMLOG_ALM_ID = 0x02;
        public static final int INDEX_ALARMLOG_ALM_NAME = 0x03;


    }

    /**
     * Log-to field indexes 0 to 4, consecutive from zero.
     */
    public static class E_INDEX_LOGTO {
        public static final int INDEX_LOGTO_IP = 0x00;
        public static final int INDEX_LOGTO_PORT = 0x01;
        public static final int INDEX_LOGTO_FLAG = 0x02;
        public static final int INDEX_LOGTO_SRC = 0x03;
        public static final int INDEX_LOGTO_OPEN = 0x04;
    }


    /**
     * Two indexes: device id at 0 and key id at 1.
     */
    public static class E_INDEX_CTRLDEV {
        public static final int INDEX_CTRLDEV_DEVID = 0;
        public static final int INDEX_CTRLDEV_KEYID = 1;
    }


    /***
     * Device Type
     */
    public static class DeviceType {
        /**
         * Device type codes begin at 0x80 (128). 0xc9 and 0xca are 201 and 202, separate from the
         * 0x80 to 0x83 run.
         */
        public static final int TYPE_SOCKET = 0x80;
        public static final int TYPE_SIREN = 0x81;
        public static final int TYPE_CURTAIN = 0x82;
        public static final int TYPE_WINSLIDER = 0x83;
        public static final int TYPE_TV = 0xc9;
        public static final int TYPE_AIRCON = 0xca;
    }

    //Sensor Type
    public static class SensorType {
        /**
         * Sensor types are numbered 1 to 18 in decimal, while device kinds start at 0x80 (128).
         * Among the values here, TYPE_UNKNOW aside, a code below 128 is a sensor and one from 128
         * up is a device.
         */
        public static final int TYPE_DOOR=1;
        public static final int TYPE_GLASS=2;
        public static final int TYPE_GAS=3;
        public static final int TYPE_SMOKE=4;
        public static final int TYPE_SOS=5;
        public static final int TYPE_VIB=6;
        public static final int TYPE_WATER=7;
        public static final int TYPE_INFRARED=8;
        public static final int TYPE_IN_BEAM=9;
        public static final int TYPE_REMOTE=10;
        public static final int TYPE_RFID=11;
        public static final int TYPE_DOORBELL=12;
        public static final int TYPE_BUTTONID=13;
        public static final int TYPE_WATCH=14;
        public static final int TYPE_FINGER_LOCK = 15;
        public static final int TYPE_SUBHOST = 16;
        public static final int TYPE_REMOTE_2_4G = 17;
        public static final int TYPE_Gas_Valve_Detector = 18;
        /**
         * 0x80 to 0x83 repeat the values DeviceType gives its first four kinds.
         */
        public static final int TYPE_SOCKET = 0x80;
        public static final int TYPE_SIREN = 0x81;
        public static final int TYPE_CURTAIN = 0x82;
        public static final int TYPE_SLIDINGWIN = 0x83;
        public static final int TYPE_IR_DEVICE = 0x84;

        /**
         * IR-related and switch devices continue from 0x84 to 0x89 (132 to 137) with no gaps.
         */
        public static final int TYPE_AIRCON=0x85;
        public static final int TYPE_DVD=0x86;
        public static final int TYPE_TV=0x87;
        public static final int TYPE_TV_BOX=0x88;
        public static final int TYPE_SMART_SWITCH=0x89;

        /**
         * 0x7E (126) and 0xFE (254) differ only in bit 0x80, the same bit that separates the
         * sensor range from the device range above.
         */
        public static final int TYPE_CORD_SENSOR = 0x7E;
        public static final int TYPE_CORD_DEV = 0xFE;

        /**
         * 0xFF (255) is the largest value one unsigned byte can hold.
         */
        public static final int TYPE_UNKNOW = 0xFF;

        //2.4g Devices
        public static final int TYPE_SOCKET_2_4G = 0x8C;
        /**
         * 2.4G codes lie between 0x8C (140) and 0x91 (145) and are not declared in numeric order:
         * curtain takes 0x90 after the switches at 0x8E and 0x8F.
         */
        public static final int TYPE_SIREN_2_4G = 0x8D;
        public static final int TYPE_CURTAIN_2_4G = 0x90;
        public static final int TYPE_SWITCH_2_4G = 0x8E;
        public static final int TYPE_TOUCH_SWITCH_2_4G = 0x8F;

        public static final int TYPE_IR_CONVERT_2_4G = 0x91;
        public static final int TYPE_MULTIFUN = 0x8D;

    }

    /**
     * device layout TYPE for view
     */
    public static class DeviceLayoutType{
        /**
         * Layout types 1 to 7 run consecutively, then curtain jumps to 11, leaving 8 to 10 unused.
         */
        public static final int TYPE_1KEY_ONOFF = 1;
        public static final int TYPE_2KEY = 2;
        public static final int TYPE_3KEY = 3;
        public static final int TYPE_4KEY = 4;
        public static final int TYPE_TV = 5;
        public static final int TYPE_AIRCONDITION =6;
        public static final int TYPE_SINGLE_KEY = 7;
        public static final int TYPE_CURTAIN=11;


    }

    /**
     * status of each sensor
     */
    public static class InfraredAction {
        /**
         * Per-type action codes start at 0x00, while lost connection uses 0xFD (253), the same
         * value as in DoorSensorAction and CommonSensorAction.
         */
        public static final int INFRARED_MOVE = 0x00;
        public static final int INFRARED_TAMPER = 0x01;
        public static final int INFRARED_LOWPWR = 0x02;
        public static final int LOST_CONNECTION = 0xFD;

    }

    /**
     * status of each sensor
     */
    public static class DoorSensorAction {
        //        Door close —00，door open —1，sos--2，tamper alarm--3, low power--4
        public static final int DOOR_CLOSE = 0x00;
        public static final int DOOR_OPEN = 0x01;
        public static final int DOOR_SOS = 0x02;
        public static final int DOOR_TAMPER = 0x03;
        public static final int DOOR_LOW_POWER = 0x04;
        public static final int LOST_CONNECTION = 0xFD;

    }

    /**
     * status of each sensor
     */
    public static class RemoteKeyAction {
        /**
         * Remote key actions 0 to 3 are arm, home arm, disarm and SOS. NotifyType keeps the same
         * order shifted by 6, so REMOTE_KEY_ARM (0) pairs with E_REMOTE_ARM_PRESS (6).
         */
        public static final int REMOTE_KEY_ARM = 0x00;
        public static final int REMOTE_KEY_HOME_ARM = 0x01;
        public static final int REMOTE_KEY_DISARM = 0x02;
        public static final int REMOTE_KEY_SOS = 0x03;
    }

    /**
     * status of each sensor
     */
    public static class CommonSensorAction {
        /**
         * The two shared values sit just below 0xFF: 0xFE (254) for low power and 0xFD (253) for
         * disconnect. Both are above every per-type action code shown, the highest of which is
         * 0x0B (11).
         */
        public static final int COMMON_SENSOR_LOWPOWER = 0xFE;
        public static final int COMMON_SENSOR_DISCONNECT = 0xFD;
    }

    /**
     * status of each sensor
     */
    public static class FingerLockAction {
        /**
         * Lock actions run 0x00 to 0x0B (0 to 11): 0 is closed, 1 to 5 are ways of opening, 6 is
         * low power, 7 an open request and 8 to 11 alarms. 0X04 and 0x04 are the same literal in
         * Java.
         */
        public static final int LOCK_CLOSE = 0x00;
        public static final int LCOK_OPEN_FINGPRINT = 0x01;
        public static final int LOCK_OPEN_PASSOWRD = 0x02;
        public static final int LOCK_OPEN_IC_CARD = 0x03;
        public static final int LOCK_OPEN_LINE_CTRL = 0X04;
        public static final int LOCK_OPEN_COMPLEX = 0X05;
        public static final int LOCK_LOW_POWER = 0x06;
        public static final int LOCK_REQ_OPEN = 0x07;
        public static final int LOCK_ALARM_TAMP = 0x08;
        public static final int LOCK_ALARM_EXPLORE = 0x09;
        public static final int LOCK_ALARM_FORCE_SECURITY = 0x0A;
        public static final int LOCK_ALARM_KEY_OPEN = 0x0B;
    }

    /**
     * status of each sensor
     */
    public static class RFIDAction {
        /**
         * RFID actions 0 to 3 follow the remote order of arm, home arm, disarm and SOS, then
         * doorbell and low power take 4 and 5. Card ids take 6 to 9, and RFID_ID_N takes 10.
         */
        public static final int RFID_ARM_CODE = 0x00;
        public static final int RFID_HOMARM_CODE = 0x01;
        public static final int RFID_DISARM_CODE = 0x02;
        public static final int RFID_SOS = 0x03;
        public static final int RFID_DOOR_BELL = 0x04;
        public static final int RFID_LOW_POWER = 0x05;
        public static final int RFID_ID_1 = 0x06;
        public static final int RFID_ID_2 = 0x07;
        public static final int RFID_ID_3 = 0x08;
        public static final int RFID_ID_4 = 0x09;
        public static final int RFID_ID_N = 0x0A;


    }


    /**
     * wifi bonding states
     */
    public static class Wifi_bond_err {
        /**
         * Bonding states 0 to 6: 0 is idle, 1 connecting, 2 success, and 3 to 6 are failure
         * outcomes.
         */
        public static final int E_WIFI_BOND_IDLE = 0;
        public static final int E_WIFI_BOND_CONNECTING = 1;
        public static final int E_WIFI_BOND_SUCESS = 2;
        public static final int E_WIFI_BOND_SSID_NEXIST = 3;
        public static final int E_WIFI_BOND_PWD_WRONG = 4;
        public static final int E_WIFI_BOND_CONNECT_ERR = 5;
        public static final int E_WIFI_BOND_ERROR = 6;
    }

    /**
     * host alarm kinds
     */
    public static class HOST_ALARM {
        /**
         * HOST_ALARM and HostAlarmValue give the same two values, SOS at 0x01 and tamper at 0x02,
         * so a code from either group compares equal to the matching one in the other.
         */
        public static final int E_HOST_ALARM_SOS = 0x01;
        public static final int E_HOST_ALARM_TAMPER = 0x02;

    }

    /**
     * host alarm kinds
     */
    public static class HostAlarmValue {
        public static final int HOST_ALARM_SOS = 0x01;
        public static final int HOST_ALARM_TAMPER = 0x02;
    }


}
