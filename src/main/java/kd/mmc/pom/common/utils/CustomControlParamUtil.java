/*
 * Reads the form's custom parameters from the view's show parameter, so a request that carries no
 * type can fall back to the type the form was opened with.
 */
package kd.mmc.pom.common.utils;

import kd.bos.form.IFormView;

/**
 * 自定义控件参数读取工具
 */
public class CustomControlParamUtil {

    /**
     * 读取表单 customParam
     *
     * @return 参数值的字符串形式，不存在时返回 null
     */
    public static String getParam(IFormView view, String key) {
        Object value = view.getFormShowParameter().getCustomParam(key);
        return value != null ? value.toString() : null;
    }
}
