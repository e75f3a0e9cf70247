/*
 * Routes settings requests by the "func" string in the first argument: listing locales, switching
 * language, reading and editing cached unit preferences, reporting debug mode and the API base
 * URL, clearing downloaded diagnosis data, forwarding a user choice to the running diagnosis
 * processor, and opening a URL in WebViewActivity. Unit preferences are stored in ACache under
 * key_acache as a Gson list of UnitModel. The read path fills that list in when it does not hold
 * five entries, and the edit path changes only entries already stored. The language switch keeps
 * the saved language in ACache and asks ObdNewManager to accept the change before the resource
 * configuration is updated.
 */
package com.draronex.msg;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.peldatix.obdbluetooth.BleConnector;
import com.peldatix.obdcore.ObdNewManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.draronex.ad10.MainApplication;
import com.draronex.ad10.R;
import com.draronex.ad10.WebViewActivity;
import com.draronex.common.ACache;
import com.draronex.common.Constants;
import com.draronex.common.ContextHolder;
import com.draronex.common.LocaleHelper;
import com.draronex.diagnosis.DiagnosisProcessor;
import com.draronex.diagnosis.PtCdsProcessor;
import com.draronex.model.BaseModel;
import com.draronex.model.LanguageModel;
import com.draronex.model.UnitModel;
import com.draronex.utils.FileUtil;
import com.draronex.utils.LogUtil;
import com.draronex.utils.StringUtils;
import com.ralmezo.platform.DiagnoseUtils;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingMassage extends BaseMessage{
    /**
     * Shared by the read path (fun_03), which may fill in and rewrite the list, and the edit path
     * (fun_04), which changes one entry.
     */
    private static final String key_acache = "key_acache"; // 单位设置缓存

    @Override
    public void Init(CallbackContext callbackContext) {

    }

    /**
     * A missing "func", or a missing field in "data" for branches that read one, ends in
     * setResultError. A func that matches no branch sends no result, and neither do
     * diagnosisSelect, openUrl or callCustomerService.
     */
    @Override
    public void execute(CordovaArgs args) {
        try {
            JSONObject json = args.getJSONObject(0);
            String func = json.getString("func");
            if(func.equals("01")){
                fun_01();
            }else if(func.equals("02")){
                JSONObject data = json.getJSONObject("data");
                String language = data.getString("Language");
                String country = data.getString("Country");
                fun_02(language,country);
            }else if(func.equals("03")){
                fun_03();
            }else if(func.equals("04")){
                JSONObject data = json.getJSONObject("data");
                String id = data.getString("id");
                String unit = data.getString("unit");
                fun_04(id,unit);
            }else if(func.equals("isDebug")){
                BaseModel base = getBase();
                base.code = 0;
                // Debug mode answers code -1 and otherwise code 0, so the caller reads the mode
                // from the code, not from data.
                if(Constants.isDebug()){
                    base.code = -1;
                }
                base.msg = "";
                setResult(base);
            }else if(func.equals("ApiDomain")){

                BaseModel base = getBase();
                base.code = 0;
                base.data = Constants.baseUrl;
                base.msg = "";
                setResult(base);
            }else if(func.equals("clearCache")){
                // 清除所有诊断包
                BleConnector.getInstance().debugLog("APPLog", "用户清除缓存，清除所有诊断包 -》");
                // Both the Vehicles and diagnosis folders under the app files directory are
                // deleted, but data carries only the first deletion's outcome as the string "true"
                // or "false".
                String path = ContextHolder.getContext().getFilesDir()+File.separator+"Vehicles";
                boolean b = FileUtil.getInstance().deleteAllFile(path, true);
                path = ContextHolder.getContext().getFilesDir()+File.separator+"diagnosis";
                FileUtil.getInstance().deleteAllFile(path,true);
                BaseModel base = getBase();
                base.code = 0;
                base.data = ""+b;
                base.msg = "";
                setResult(base);
            }else if(func.equalsIgnoreCase("callCustomerService")){
                JSONObject data = json.getJSONObject("data");
                String corpId = data.getString("corpId");
                String url = data.getString("url");
                callCustomerService(corpId, url);
            }else if(func.equalsIgnoreCase("diagnosisSelect")){
                JSONObject data = json.getJSONObject("data");
                // Each entry of "parameters" is read as an int and stored as its decimal string,
                // e.g. [3, 12] becomes {"3", "12"}; an entry that cannot be converted to int
                // throws and ends in setResultError.
                int key = data.getInt("key");
                final JSONArray appendInfotsArray = data
                        .getJSONArray("parameters");
                int length = appendInfotsArray.length();
                String[] appentInfos = new String[length];
                for (int i = 0; i < length; i++) {
                    String appentInfo = ""
                            + appendInfotsArray.getInt(i);
                    appentInfos[i] = appentInfo;
                }
                DiagnosisProcessor.UserInput input =
                        new DiagnosisProcessor.UserInput(key, appentInfos);
                // The input reaches the processor only when the current one is a PtCdsProcessor;
                // otherwise the choice is dropped.
                if (DiagnoseUtils.getInstance().getShowProcessor().getCurrentProcessor() instanceof PtCdsProcessor) {
                    DiagnoseUtils.getInstance().getShowProcessor().getCurrentProcessor()
                            .userInput(input);
                }
            }else if(func.equalsIgnoreCase("openUrl")){
                JSONObject data = json.getJSONObject("data");
                String openUrl = data.getString("openUrl");
                Intent intent = new Intent();
                intent.putExtra("url",openUrl);
                // "parameter" is optional, and the activity starts only when StringUtils.isNull
                // rejects the URL.
                if(data.has("parameter")) {
                    intent.putExtra("parameter",data.getString("parameter"));
                }
                if(!StringUtils.isNull(openUrl)){
                    intent.setClass(activity,WebViewActivity.class);
                    activity.startActivity(intent);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            setResultError();
        }
    }

    /**
     * Sets the value of the cached unit whose id matches, e.g. id "02" with a new unit string,
     * then saves the whole list again at the first match. An empty cache, no matching id, or JSON
     * that fails to parse all end in setResultError, so edits fail until fun_03 has stored a list.
     */
    private void fun_04(String id,String unit) {
        String unitArrayStr = ACache.get(context).getAsString(key_acache);
        if(unitArrayStr ==null || TextUtils.isEmpty(unitArrayStr) ){
            setResultError();
            return;
        }
        try {
            // 获取当前数据
            Type type = new TypeToken<List<UnitModel>>(){}.getType();
            List<UnitModel> unitModels = new Gson().fromJson(unitArrayStr,type);
            for (int i = 0; i < unitModels.size(); i++) {
                // 替换修改
                if(unitModels.get(i).id.equals(id)){
                    unitModels.get(i).value = unit;
                    // 修改后的数据重新保存
                    ACache.get(context).put(key_acache,new Gson().toJson(unitModels));
                    setResult();
                    return;
                }
            }
            setResultError();
        }catch (Exception e){
            setResultError();
            LogUtil.d("SettingMassage","fun_04: "+e.getMessage());
        }
    }

    /**
     * Returns the unit list from the cache, rewriting the cache whenever the parsed list does not
     * hold exactly five entries.
     */
    private void fun_03() {
        String unitArrayStr = ACache.get(context).getAsString(key_acache);
        List<UnitModel> unitList = new ArrayList<>();
        if(unitArrayStr!=null || TextUtils.isEmpty(unitArrayStr)){
            LogUtil.d("SettingMassage","get unit data -->"+unitArrayStr);
            try {
                Type type = new TypeToken<List<UnitModel>>(){}.getType();
                // Any failure here is only logged, including an absent cached value, and leaves
                // the list empty so the defaults below apply.
                unitList.addAll((List<UnitModel>) new Gson().fromJson(unitArrayStr,type));
            } catch (Exception e) {
                LogUtil.d("SettingMassage","Json Exception  -->"+e.getMessage());
            }
        }
        //数据还是要完整
        if(unitList.size() !=5){
            // A four-entry list gets just the volume entry "05" appended before it is saved again.
            if(unitList.size() ==4){
                UnitModel tem = new UnitModel();
                tem.id = "05";
                tem.values = new String[]{"gal","L"};
                unitList.add(tem);
                ACache.get(context).put(key_acache,new Gson().toJson(unitList));
            }else{

                // Any other count has the five default entries, ids "01" to "05", appended and
                // cached; for an empty list this gives exactly five.
                UnitModel item = new UnitModel();
                item.id = "01";
                // Display names come from string resources in the locale in effect now, and that
                // text is stored in the cache.
                item.showName = getString(R.string.text_unit_len);
                item.values = new String[]{"MILE","KM"};
                unitList.add(item);

                UnitModel it_temp = new UnitModel();
                it_temp.id = "02";
                it_temp.showName = getString(R.string.text_unit_temp);
                // These escapes are the Fahrenheit and Celsius degree signs.
                it_temp.values = new String[]{"\u2109","\u2103"};
                unitList.add(it_temp);

                UnitModel it_speed = new UnitModel();
                it_speed.id = "03";
                it_speed.showName = getString(R.string.text_unit_sp);
                it_speed.values = new String[]{"MPH","KM/H"};
                unitList.add(it_speed);

                UnitModel it_press = new UnitModel();
                it_press.id = "04";
                it_press.showName = getString(R.string.text_unit_pu);
                it_press.values = new String[]{"PSI","KPA"};
                unitList.add(it_press);
                UnitModel it_press_gallon = new UnitModel();
                // Entry "05" never gets a showName, in either branch.
                it_press_gallon.id = "05";
                it_press_gallon.values = new String[]{"gal","L"};
                unitList.add(it_press_gallon);
                ACache.get(context).put(key_acache,new Gson().toJson(unitList));
            }
        }
        setBaseResult(unitList);
    }

    private void fun_02(String Language,String Country) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale = null;
        // An empty language falls back to "EN" before LocaleHelper maps it to a Locale.
        if(TextUtils.isEmpty(Language)){
            Language = "EN";
        }
        locale = LocaleHelper.getLocale(Language);
        String currentLanguage = ACache.get(activity).getAsString("key_save_Locale");    // 当前保存的语言
        // The first call only records the language. A later, different language (compared ignoring
        // case) must be accepted by changeLanguage, along with the cached "key_setting_unit",
        // before it is saved and MainApplication is marked as changed. A refusal ends in
        // setResultError with nothing saved and the configuration left as it was.
        if(TextUtils.isEmpty(currentLanguage)){
            ACache.get(activity).put("key_save_Locale",Language);
        }else if(!Language.equalsIgnoreCase(currentLanguage)){
            boolean result = ObdNewManager.getInstance().changeLanguage(activity,Language, ACache.get(context).getAsString("key_setting_unit"));
            if(!result){
                setResultError();
                return;
            }
            ACache.get(activity).put("key_save_Locale",Language);
            MainApplication.getInstance().setLanaguageChanged(true);
        }
        // Locale.toString is compared, so language and country must both match to skip the update.
        if(configuration.locale.toString().equals(locale.toString())){
            setResult();
            return;
        }
        configuration.locale = locale;
        // updateConfiguration applies the new locale to this context's Resources, so later
        // getString calls use the chosen language.
        resources.updateConfiguration(configuration,resources.getDisplayMetrics());
        context.getResources().getString(R.string.text_update_title);
        setResult();
    }

    /**
     * Lists each installed locale that has a country, e.g. en_US but not plain en; display names
     * are in the current default locale. Only the list is sent, through setBaseResult.
     */
    private void fun_01() {
        BaseModel base = getBase();
        Locale[] mDisplayLanguages = Locale.getAvailableLocales();
        List<LanguageModel> data = new ArrayList<>();
        for (Locale aLocale : mDisplayLanguages) {
            if (!TextUtils.isEmpty(aLocale.getCountry())) {
                LanguageModel item = new LanguageModel();
                item.DisplayName = aLocale.getDisplayName();
                item.Language = aLocale.getLanguage();
                item.Country = aLocale.getCountry();
                item.DspCountry = aLocale.getDisplayCountry();
                data.add(item);
            }
        }
        base.code = 0;
        base.data = data;
        setBaseResult(data);
    }


    private void callCustomerService(String corpId,String url) {
    }
}
