/*
 * Maps light shape ids to a display name and five drawable icons: off, CCT, color, offline, and a
 * variant used for large groups. getResIcon picks one of these for a light from its shape, type,
 * connection status, mode value and group size. The static mShapes table is read both by array
 * position (getId, getName, getPosition) and by shape id (getShape, used by getResIcon). Entries
 * are in id order starting at 1, so position equals id minus one. ID_DEFAULT has no entry, and
 * lookups that find nothing return NOT_EXIST or null.
 */
package tw.com.alvovik.light.model;

import com.telink.bluetooth.light.ConnectionStatus;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

public class DevicesShape {
    public static final int ID_DEFAULT = 0;
    public static final int ID_CANDLE = 1;
    public static final int ID_DOWNLIGHT = 2;
    public static final int ID_E11 = 3;
    public static final int ID_G45 = 4;
    public static final int ID_GU10 = 5;
    public static final int ID_GX53 = 6;
    public static final int ID_LINEARLIGHT = 7;
    public static final int ID_MR16 = 8;
    public static final int ID_SMALL_DOWNLIGHT = 9;
    public static final int ID_TRACKLIGHT = 10;
    /**
     * Sentinel returned in place of a drawable id when no icon applies.
     */
    public static int NOT_EXIST = -667;
    /**
     * The names are fetched once, when the class is initialised, and stored; later reads use those
     * stored strings.
     */
    private static final Shape[] mShapes = {
            new Shape(ID_CANDLE, BltcUtil.getStringResource(R.string.shape_candle), R.drawable.icon_candle_off, R.drawable.icon_candle_cct, R.drawable.icon_candle_colors, R.drawable.icon_candle_offline, R.drawable.icon_candle_over),
            new Shape(ID_DOWNLIGHT, BltcUtil.getStringResource(R.string.shape_downlight), R.drawable.icon_downlight_off, R.drawable.icon_downlight_cct, R.drawable.icon_downlight_colors, R.drawable.icon_downlight_offline, R.drawable.icon_downlight_cct_g),
            new Shape(ID_E11, BltcUtil.getStringResource(R.string.shape_e11), R.drawable.icon_e11_off, R.drawable.icon_e11_cct, R.drawable.icon_e11_colors, R.drawable.icon_e11_offline, R.drawable.icon_e11_cct_g),
            new Shape(ID_G45, BltcUtil.getStringResource(R.string.shape_g45), R.drawable.icon_g45_off, R.drawable.icon_g45_cct, R.drawable.icon_g45_colors, R.drawable.icon_g45_offline, R.drawable.icon_g45_cct_g),
            new Shape(ID_GU10, BltcUtil.getStringResource(R.string.shape_gu10), R.drawable.icon_gu10_off, R.drawable.icon_gu10_cct, R.drawable.icon_gu10_colors, R.drawable.icon_gu10_offline, R.drawable.icon_gu10_cct_g),
            new Shape(ID_GX53, BltcUtil.getStringResource(R.string.shape_gx53), R.drawable.icon_gx53_off, R.drawable.icon_gx53_cct, R.drawable.icon_gx53_colors, R.drawable.icon_gx53_offline, R.drawable.icon_gx53_cct_g),
            new Shape(ID_LINEARLIGHT, BltcUtil.getStringResource(R.string.shape_linearlight), R.drawable.icon_linearlight_off, R.drawable.icon_linearlight_cct, R.drawable.icon_linearlight_colors, R.drawable.icon_linearlight_offline, R.drawable.icon_linearlight_cct_g),
            new Shape(ID_MR16, BltcUtil.getStringResource(R.string.shape_mr16), R.drawable.icon_mr16_off, R.drawable.icon_mr16_cct, R.drawable.icon_mr16_colors, R.drawable.icon_mr16_offline, R.drawable.icon_mr16_cct_g),
            new Shape(ID_SMALL_DOWNLIGHT, BltcUtil.getStringResource(R.string.shape_small_downlight), R.drawable.icon_small_downlight_off, R.drawable.icon_small_downlight_cct, R.drawable.icon_small_downlight_colors, R.drawable.icon_small_downlight_offline, R.drawable.icon_small_downlight_cct_g),
            new Shape(ID_TRACKLIGHT, BltcUtil.getStringResource(R.string.shape_tracklight), R.drawable.icon_tracklight_small_off, R.drawable.icon_tracklight_small_cct, R.drawable.icon_tracklight_small_colors, R.drawable.icon_tracklight_small_offline, R.drawable.icon_tracklight_small_cct_g),
    };

    /**
     * An out-of-range position gives ID_DEFAULT rather than throwing.
     */
    public static int getId(int index) {
        int result = ID_DEFAULT;
        if (index >= 0 && index < mShapes.length) {
            result = mShapes[index].id;
        }
        return result;
    }

    /**
     * An out-of-range position gives null.
     */
    public static String getName(int index) {
        String result = null;
        if (index >= 0 && index < mShapes.length) {
            result = mShapes[index].name;
        }
        return result;
    }

    public static int size() {
        return mShapes.length;
    }

    /**
     * Linear search by id. It returns null for an unknown id, and also for ID_DEFAULT, which has
     * no entry.
     */
    private static Shape getShape(int id) {
        for (int i = 0; i < size(); i++) {
            if (mShapes[i].id == id) {
                return mShapes[i];
            }
        }
        return null;
    }

    public static class Shape {

        int id;
        String name;
        int iconOff;
        int iconCCT;
        int iconRGB;
        int iconOffLine;
        int iconOver;

        public Shape(int id, String name, int iconOff, int iconCCT, int iconRGB, int iconOffLine, int iconOver) {
            this.id = id;
            this.name = name;
            this.iconOff = iconOff;
            this.iconCCT = iconCCT;
            this.iconRGB = iconRGB;
            this.iconOffLine = iconOffLine;
            this.iconOver = iconOver;
        }
    }

    /**
     * Checks run in this order. Shape id 0 or an unknown id gives NOT_EXIST. A group of 8 or more
     * members gets iconOver whatever its status, so an offline large group still shows that icon.
     * Otherwise the status picks the icon, and under ON the light type chooses between the CCT and
     * color icons. For example, a Strip that is ON with triacMode 0x0d gets iconRGB, and with 0x03
     * it gets iconCCT. An ON light of an unlisted type, or any other status, returns NOT_EXIST.
     */
    public static int getResIcon(int shapeId, BltcLight.LightType type, ConnectionStatus status, int triacMode, boolean isGroup, int size) {

        if(shapeId == 0){
            return NOT_EXIST;
        }

        int icon = NOT_EXIST;
        Shape shape = getShape(shapeId);
        if(shape == null){
            BltcDebug.DbgLog("DevicesShape", "shapeId is null, id=" + shapeId);
            return NOT_EXIST;
        }

        // Groups with 8 or more members use the "over" icon
        if (isGroup && size >= 8) {
            icon = shape.iconOver;
            return icon;
        }

        switch (status) {

            case ON:
                if (type == BltcLight.LightType.SC || type == BltcLight.LightType.CCT || type == BltcLight.LightType.DL_CCT) {
                    icon = shape.iconCCT;
                } else if (type == BltcLight.LightType.RGB || type == BltcLight.LightType.RGBW || type == BltcLight.LightType.RGBWW) {
                    icon = shape.iconRGB;
                }else if(type == BltcLight.LightType.Triac1_10V || type == BltcLight.LightType.Triac0_10V){
                    // 0x05 is the only triacMode value that gives a Triac light the color icon.
                    if(triacMode == 0x05){
                        icon = shape.iconRGB;
                    }else{
                        icon = shape.iconCCT;
                    }
                }else if(type == BltcLight.LightType.Adapter0_10V || type == BltcLight.LightType.Adapter0_10V_Microwave){
                    icon = shape.iconCCT;
                }else if(type == BltcLight.LightType.Strip){
                    // For Strip lights, three triacMode values (0x0c, 0x05, 0x0d) select the color
                    // icon; any other value falls back to CCT.
                    if(triacMode == 0x0c || triacMode == 0x05 || triacMode == 0x0d){
                        icon = shape.iconRGB;
                    }else{
                        icon = shape.iconCCT;
                    }
                }
                break;

            case OFF:
                icon = shape.iconOff;
                break;
            case OFFLINE:
                icon = shape.iconOffLine;
                break;
        }

        return icon;
    }


    /**
     * Takes the shape id, type, status and mode value from the light, so light must not be null.
     */
    public static int getResIcon(BltcLight light, boolean isGroup, int memberSize) {
        return getResIcon(light.shapeId, light.type, light.status, light.mTriacMode, isGroup, memberSize);
    }

    /**
     * Reverse of getName: returns the position of the first shape whose stored name equals the
     * argument, else NOT_EXIST.
     */
    public static int getPosition(String name){
        for (int i = 0; i < mShapes.length; i++) {
            if(mShapes[i].name.equals(name)){
                return i;
            }
        }
        return NOT_EXIST;
    }
}
