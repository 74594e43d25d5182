/*
 * Holds a popup UI's configuration as a string-keyed map of mixed values (hex colour text, sizes,
 * resource ids, button names, tag names, listener objects), with typed setters and getters over
 * it. saveSettings Java-serializes the map inside a SerializableMap, Base64-encodes the bytes and
 * stores the text under pref_popup_setting through PrefManager; loadSettings reverses this.
 * writeExternal and readExternal carry the same map when the object itself is serialized.
 * initPreferences must run first, since persisting, loading, setPackageName and the layout-by-name
 * setters use the context or prefs it sets. findView, using codes from toViewType, locates a view
 * in a view tree by class and tag.
 */
package com.valtarel.sdk.util2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PopupSettings implements Externalizable {
    /**
     * Extends Serializable so listener objects stored in settings can pass through the object
     * stream in saveSettings.
     */
    public interface ClickListener extends Serializable {
        public void onClick();
    }

    public interface TouchListener extends Serializable {
        public void onTouch();
    }

    /**
     * Every getter and setter shares this map. Getters cast entries to the expected type, so the
     * int getters without a default throw when their key was never set or holds another type.
     */
    public HashMap<String, Object> settings = new HashMap<String, Object>();
    /**
     * Set only by initPreferences and null until then.
     */
    private Context context = null;
    /**
     * Used by the layout-by-name setters for resource lookups. It lives outside the settings map,
     * so persist() does not save it.
     */
    private String packageName = "";
    /**
     * Points at the popupUI preference file and is used only by setPackageName; it is not part of
     * the saved settings.
     */
    transient private SharedPreferences prefs = null;

    /**
     * A view without a tag never matches; otherwise the tag's toString() must equal tag exactly.
     */
    private Boolean matchesTag(View view, String tag) {
        if ((view.getTag() != null) && view.getTag().toString().equals(tag)) return true;
        return false;
    }

    /**
     * Breadth-first walk in which tmp acts as a FIFO queue. Example: a root with children A and B,
     * where A has child A1, yields [root, A, B, A1].
     */
    private List<View> collectViews(View view) {
        List<View> col = new ArrayList<View>();
        List<View> tmp = new ArrayList<View>();

        tmp.add(view);

        while (!tmp.isEmpty()) {
            View newV = tmp.remove(0);
            col.add(newV);
            if ( !(newV instanceof ViewGroup) ) continue;
            ViewGroup parent = (ViewGroup) newV;

            for (int i = 0, count = parent.getChildCount(); i < count; i++) tmp.add(parent.getChildAt(i));
        }
        return col;
    }

    /**
     * Falls back to 15 when the key was never set, so unlike most int getters it cannot throw on a
     * missing key.
     */
    public int getBottomBtnTextSize() {
        if ( settings.containsKey("bottom_btn_text_size") ) {
            return (Integer) settings.get("bottom_btn_text_size");
        }
        return 15;
    }

    /**
     * Returns null when unset. Because the setter accepts any Object, a stored value of another
     * type throws ClassCastException here.
     */
    public TouchListener getWebLinkRichTouchListener() {
        if ( settings.containsKey("web_link_rich_touchListener") ) {
            return (TouchListener) settings.get("web_link_rich_touchListener");
        }
        return null;
    }

    public int getLayoutTextResId() {
        return (Integer) settings.get("layout_text_res_id");
    }

    public int getLayoutRichResId() {
        return (Integer) settings.get("layout_rich_res_id");
    }

    public String[] getXmlTextButtonType() {
        return (String[]) settings.get("xml_text_button_type");
    }

    public String[] getXmlTextButtonTagName() {
        return (String[]) settings.get("xml_text_button_tag_name");
    }

    public String[] getXmlRichButtonType() {
        return (String[]) settings.get("xml_rich_button_type");
    }

    public String[] getXmlRichButtonTagName() {
        return (String[]) settings.get("xml_rich_button_tag_name");
    }

    public Boolean getXmlAndDefaultFlag() {
        return (Boolean) settings.get("xml_and_default_flag");
    }

    public Activity getPopupActivity() {
        return (Activity) settings.get("popup_activity");
    }

    public String getReadList() {
        return (String) settings.get("read_list");
    }

    public String getPrefWebLinkUrl() {
        return (String) settings.get("pref_web_link_url");
    }

    /**
     * Returns the first view, in breadth-first order, whose class matches the type code and whose
     * tag equals tagName. An unknown code such as 0 matches nothing and yields null.
     */
    public View findView(View root, int type, String tagName) {
        List<View> col = collectViews(root);
        int ix = 0;
        boolean flag = false;

        for (Iterator<View> it = col.iterator(); it.hasNext(); ++ix) {
            View view = it.next();
            switch (type) {
                case 1:
                    // instanceof also accepts subclasses: Button is a TextView and ImageButton is
                    // an ImageView, so codes 1 and 5 can return those too.
                    if (view instanceof TextView) flag = matchesTag(view, tagName);
                    break;
                case 2:
                    if (view instanceof LinearLayout) flag = matchesTag(view, tagName);
                    break;
                case 3:
                    if (view instanceof WebView) flag = matchesTag(view, tagName);
                    break;
                case 4:
                    if (view instanceof ProgressBar) flag = matchesTag(view, tagName);
                    break;
                case 5:
                    if (view instanceof ImageView) flag = matchesTag(view, tagName);
                    break;
                case 6:
                    if (view instanceof Button) flag = matchesTag(view, tagName);
                    break;
                case 7:
                    if (view instanceof ImageButton) flag = matchesTag(view, tagName);
                    break;
                case 8:
                    if (view instanceof RelativeLayout) flag = matchesTag(view, tagName);
                    break;
            }
            // break leaves before the for-update runs ++ix, so after a match ix is the index of
            // the matching view in col.
            if (flag) break;
        }
        return flag ? col.get(ix) : null;
    }

    /**
     * Settings changes exist only in memory until this runs.
     */
    public void persist() {
        saveSettings();
    }

    public void setPopupActivity(Activity _activity) {
        settings.put("popup_activity", _activity);
    }

    public void setBottomTextBtnCount(int text_btn_count) {
        settings.put("bottom_text_btn_count", text_btn_count);
    }

    public void setTopTextColor(int red, int green, int blue) {
        String hexCode = "";
        hexCode += StringUtils.toHexPadded(red);
        hexCode += StringUtils.toHexPadded(green);
        hexCode += StringUtils.toHexPadded(blue);
        settings.put("top_text_color", hexCode);
    }

    /**
     * Alpha goes first, giving alpha-red-green-blue order, unlike the text colours, which are
     * red-green-blue with no alpha.
     */
    public void setPopupBackgroundColor(int r, int g, int b, int a) {
        String hexCode = "";
        hexCode += StringUtils.toHexPadded(a);
        hexCode += StringUtils.toHexPadded(r);
        hexCode += StringUtils.toHexPadded(g);
        hexCode += StringUtils.toHexPadded(b);
        settings.put("popup_background_color", hexCode);
    }

    /**
     * Must be called before setPackageName, persist, loadSettings, getSettings and the
     * layout-by-name setters, which use context or prefs. Mode 0 is Context.MODE_PRIVATE.
     */
    public void initPreferences(Context ctx) {
        context = ctx;
        prefs = context.getSharedPreferences("popupUI", 0);
    }

    public void setTopLayoutFlag(Boolean flag) {
        settings.put("top_layout_flag", flag);
    }

    public void setWebLinkRichTouchListener(Object listener) {
        settings.put("web_link_rich_touchListener", listener);
    }

    /**
     * Writes the name to the popupUI file with a synchronous commit and also keeps it in the field
     * used for resource lookups, so call it before the layout-by-name setters.
     */
    public void setPackageName(String _packageName) {
        SharedPreferences.Editor editor = prefs.edit();
        packageName = _packageName;
        editor.putString("packagename", packageName);
        editor.commit();
    }

    /**
     * Stores the varargs array itself; a listener's position here is the index later passed to
     * getBottomBtnTextClickListener.
     */
    public void setBottomBtnTextClickListener(Object... listeners) {
        settings.put("bottom_btn_text_clickListener", listeners);
    }

    public void setBottomBtnTextName(String... names) {
        settings.put("bottom_btn_text_name", names);
    }

    /**
     * Reloads from preferences first and replaces the in-memory map. Values set since the last
     * persist() are lost if a saved map exists.
     */
    public HashMap<String, Object> getSettings() {
        loadSettings();
        return settings;
    }

    public void setBottomRichBtnCount( int rich_btn_count ) {
        settings.put("bottom_rich_btn_count", rich_btn_count );
    }

    public void setContentTextColor( int red, int green, int blue ) {
        StringBuilder hexCode = new StringBuilder();
        hexCode.append(StringUtils.toHexPadded(red));
        hexCode.append(StringUtils.toHexPadded(green));
        hexCode.append(StringUtils.toHexPadded(blue));
        settings.put("content_text_color", hexCode.toString());
    }

    public void setBottomBtnTextState( Boolean text_bottom_btn_state ) {
        settings.put("bottom_btn_text_state", text_bottom_btn_state);
    }

    public void setTopTitleType(String topTitleType) {
        settings.put("top_title_type", topTitleType);
    }

    public void setBottomBtnRichClickListener( Object... listeners ) {
        settings.put("bottom_btn_rich_clickListener", listeners);
    }

    public void setXmlTextButtonType(String... buttonTypes) {
        settings.put("xml_text_button_type", buttonTypes);
    }

    /**
     * The setter stored a plain Object array, so types are checked only here: i must be inside
     * that array and the element must implement ClickListener, or the call throws.
     */
    public ClickListener getBottomBtnTextClickListener(int i) {
        if (settings.containsKey("bottom_btn_text_clickListener")) {
            return (ClickListener) ((Object[]) settings.get("bottom_btn_text_clickListener"))[i];
        }
        return null;
    }

    /**
     * Decodes the Base64 text written by saveSettings and deserializes it into a SerializableMap.
     */
    public void loadSettings() {
        byte[] data = Base64.decode( new PrefManager(context).getString("pref_popup_setting"), Base64.DEFAULT );

        SerializableMap s_map = null;

        try {
            s_map = (SerializableMap) new ObjectInputStream( new ByteArrayInputStream(data) ).readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (ClassCastException ce) {
            ce.printStackTrace();
        }

        // On any caught failure s_map stays null and the current map is kept, so an unreadable
        // saved value leaves the in-memory settings unchanged.
        if (s_map != null) {
            settings = s_map.map;
        }
    }

    public void setXmlAndDefaultFlag(Boolean xml_and_default) {
        settings.put("xml_and_default_flag", xml_and_default);
    }

    public void setTopTitleTextData(String txtString) {
        settings.put("top_title_text_data", txtString);
    }

    public void setXmlTextButtonTagName(String... buttonsTagName) {
        settings.put("xml_text_button_tag_name", buttonsTagName);
    }

    /**
     * Rich-button counterpart of getBottomBtnTextClickListener, with the same index and type
     * rules.
     */
    public PopupSettings.ClickListener getBottomBtnRichClickListener(int i) {
        if ( settings.containsKey("bottom_btn_rich_clickListener") ) {
            return (ClickListener) ((Object[]) settings.get("bottom_btn_rich_clickListener"))[i];
        }
        return null;
    }

    /**
     * Every value in the map must be serializable for writeObject to succeed.
     * NotSerializableException is an IOException, so it is only logged and the stored preference
     * keeps its previous value.
     */
    public void saveSettings() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream s_stream = new ObjectOutputStream(baos);

            s_stream.writeObject(new SerializableMap(settings));
            s_stream.close();

            String s = new String( Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT) );

            new PrefManager(context).putString("pref_popup_setting", s);
        } catch( IOException e ) {
            Logger.logError(e.getMessage());
        }
    }

    /**
     * getIdentifier returns 0 when packageName has no layout of that name, and that 0 is stored as
     * is.
     */
    public void setLayoutTextResByName(String layoutName) {
        Resources r = context.getResources();
        int resId = r.getIdentifier(layoutName, "layout", packageName);
        settings.put("layout_text_res_id", resId);
    }

    public void setXmlRichButtonType(String... xmlRichButtonType) {
        settings.put("xml_rich_button_type", xmlRichButtonType);
    }

    public String getPopupBackgroundColor() {
        return (String) settings.get("popup_background_color");
    }

    public void setLayoutRichResByName(String layoutName) {
        Resources r = context.getResources();
        int richLayoutId = r.getIdentifier(layoutName, "layout", this.packageName);
        settings.put("layout_rich_res_id", richLayoutId);
    }

    public void setXmlRichButtonTagName(String... xmlRichButtonTagName) {
        settings.put("xml_rich_button_tag_name", xmlRichButtonTagName);
    }

    public int getPopupBackgroundResId() {
        return (Integer) settings.get("popup_background_res_id");
    }

    public void setReadList(String read_list) {
        settings.put("read_list", read_list);
    }

    public Boolean getTopLayoutFlag() {
        return (Boolean) settings.get("top_layout_flag");
    }

    public void setPrefWebLinkUrl(String pref_web_link_url) {
        settings.put("pref_web_link_url", pref_web_link_url);
    }

    /**
     * Maps a class name, case-insensitively, to the codes findView understands. Example:
     * "ImageButton" lowercases to imagebutton and gives 7. Any unlisted name gives 0, so findView
     * returns null.
     */
    @SuppressLint("DefaultLocale")
    public int toViewType(String _typeName) {
        int viewType = 0;
        Logger.logError(_typeName);
        if (_typeName.toLowerCase().equals("textview")) {
            viewType = 1;
        } else if (_typeName.toLowerCase().equals("linearlayout")) {
            viewType = 2;
        } else if (_typeName.toLowerCase().equals("")) {
            viewType = 3;
        } else if (_typeName.toLowerCase().equals("progressbar")) {
            viewType = 4;
        } else if (_typeName.toLowerCase().equals("imageview")) {
            viewType = 5;
        } else if (_typeName.toLowerCase().equals("button")) {
            viewType = 6;
        } else if (_typeName.toLowerCase().equals("imagebutton")) {
            viewType = 7;
        } else if (_typeName.toLowerCase().equals("relativelayout")) {
            viewType = 8;
        }

        return viewType;
    }

    public String getTopBackgroundColor() {
        return (String) settings.get("top_background_color");
    }

    public int getTopBackgroundResId() {
        return (Integer) settings.get("top_background_res_id");
    }

    public String getTopTitleType() {
        return (String) settings.get("top_title_type");
    }

    public int getTopTitleResId() {
        return (Integer) settings.get("top_title_res_id");
    }

    public String getTopTitleTextData() {
        return (String) settings.get("top_title_text_data");
    }

    public String getTopTextColor() {
        return (String) settings.get("top_text_color");
    }

    /**
     * Falls back to 25 when unset, so it cannot throw on a missing key.
     */
    public int getTopTextSize() {
        if ( settings.containsKey("top_text_size") ) {
            return (Integer) settings.get("top_text_size");
        }
        return 25;
    }

    public String getContentBackgroundColor() {
        return (String) settings.get("content_background_color");
    }

    public int getContentBackgroundResId() {
        return (Integer) settings.get("content_background_res_id");
    }

    public String getContentTextColor() {
        return (String) settings.get("content_text_color");
    }

    /**
     * Falls back to 15 when unset, like getBottomBtnTextSize.
     */
    public int getContentTextSize() {
        if ( settings.containsKey("content_text_size") ) {
            return (Integer) settings.get("content_text_size");
        }
        return 15;
    }

    /**
     * Replaces only the map. context, prefs and packageName keep their freshly constructed
     * defaults, so initPreferences and setPackageName must run again before saving or resolving
     * layouts.
     */
    @Override
    public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
        SerializableMap s_map = (SerializableMap) in.readObject();
        settings = s_map.map;
    }

    public int getBottomBackgroundResId() {
        return (Integer) settings.get("bottom_Background_res_id");
    }

    public String getBottomBackgroundColor() {
        return (String) settings.get("bottom_Background_color");
    }

    public int getBottomTextBtnCount() {
        return (Integer) settings.get("bottom_text_btn_count");
    }

    public int getBottomRichBtnCount() {
        return (Integer) settings.get("bottom_rich_btn_count");
    }

    public int[] getBottomBtnResId() {
        return (int[]) settings.get("bottom_btn_res_id");
    }

    /**
     * Writes only the settings map, wrapped the same way as in saveSettings, so readExternal
     * restores exactly that map.
     */
    @Override
    public void writeExternal( ObjectOutput out ) throws IOException {
        out.writeObject( new SerializableMap(this.settings) );
    }

    public Boolean getBottomBtnTextState() {
        return (Boolean) settings.get("bottom_btn_text_state");
    }

    public String[] getBottomBtnTextName() {
        return (String[]) settings.get("bottom_btn_text_name");
    }

    public String getBottomBtnTextColor() {
        return (String) settings.get("bottom_btn_text_color");
    }
}
