/*
 * Base for the JSON request classes. The constructor resolves the interface and method names from
 * string resources. execute() posts a parameter map to the shared URL and deserializes the reply
 * with Gson into the result type the subclass names. Subclasses build the parameter text and call
 * execute.
 */
package com.qualatec.zhihuishequ.dao;

import android.util.Log;

import com.google.gson.Gson;
import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.http.HttpMethod;
import com.qualatec.zhihuishequ.support.http.HttpUtility;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;

public class BaseDao<T> {

	private String mInterface;
	private String mMethod;

	public BaseDao(int interfaceId, int methodId) {
		mInterface = mGlobalContext.getString(interfaceId);
		mMethod = mGlobalContext.getString(methodId);
	}

	/**
	 * Field initializers run before the constructor body, so this field is already set when the
	 * constructor reads it, even though it is declared below.
	 */
	GlobalContext mGlobalContext = GlobalContext.getInstance();

	/**
	 * 方法描述：请求接口并将返回的json解析为T，请求失败时抛出ZHSQException</br> 输入参数：params-参数内容</br> 返回类型：T
	 */
	public T execute(String params) throws ZHSQException {
		String url = mGlobalContext.getString(R.string.url);
		HashMap<String, String> param = new HashMap<String, String>();
		// The request carries three form parameters whose names come from string resources: the
		// caller's JSON text, the interface name and the method name.
		param.put(mGlobalContext.getString(R.string.parameters_name), params);
		param.put(mGlobalContext.getString(R.string.interface_name), mInterface);
		param.put(mGlobalContext.getString(R.string.method_name), mMethod);
		Log.e("请求", "xxxx//");
		String json = HttpUtility.getInstance().executeNormalTask(
				HttpMethod.Post, url, param);
		Log.e("json", new StringBuilder(String.valueOf(json)).append("//")
				.toString());
		// 由子类声明的泛型参数决定解析的目标类型
		Type t = getClass().getGenericSuperclass();
		ParameterizedType p = (ParameterizedType) t;
		@SuppressWarnings("unchecked")
		Class<T> c = (Class<T>) p.getActualTypeArguments()[0];
		Gson gson = new Gson();
		// Gson returns null for a null reply and throws JsonSyntaxException for malformed JSON,
		// which the subclasses catch.
		return gson.fromJson(json, c);
	}
}
