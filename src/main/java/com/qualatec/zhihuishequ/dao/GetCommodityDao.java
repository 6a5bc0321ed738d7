/*
 * Queries shop goods. get() places the goods type, city, country, paging values and the goods-id
 * bounds into one object, stores that object's text under "map" in a one-element array, and passes
 * the array's text to the inherited execute. ZHSQException is rethrown, and JSON or Gson parse
 * failures yield null.
 */
package com.qualatec.zhihuishequ.dao;

import com.google.gson.JsonSyntaxException;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.CommodityResult;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.utils.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCommodityDao extends BaseDao<CommodityResult> {

	private String goodsType;
	private String cityId;
	private String countryId;
	private int currentPage;
	private int showCount;
	private String maxGoodsId;
	private String minGoodsId;

	public GetCommodityDao(String goodsType, String cityId, String countryId,
			int currentPage, int showCount, String maxGoodsId,
			String minGoodsId) {
		super(R.string.merchant_shop, R.string.merchant_selectClientGoods);
		this.goodsType = goodsType;
		this.cityId = cityId;
		this.countryId = countryId;
		this.currentPage = currentPage;
		this.showCount = showCount;
		this.maxGoodsId = maxGoodsId;
		this.minGoodsId = minGoodsId;
	}

	public CommodityResult get() throws ZHSQException {
		try {
			JSONArray jArray = new JSONArray();
			// Map
			JSONObject jMap = new JSONObject();
			JSONObject json = new JSONObject();
			json.put("goodsType", goodsType);
			json.put("cityId", cityId);
			json.put("countryId", countryId);
			// Concatenating with "" sends the ints as strings. A currentPage of 2 becomes "2".
			json.put("currentPage", currentPage + "");
			json.put("showCount", showCount + "");
			// A null maxGoodsId or minGoodsId removes that key, because org.json's put with null
			// deletes the mapping. An unset bound is therefore absent from the map, not sent as
			// null.
			json.put("maxGoodsId", maxGoodsId);
			json.put("minGoodsId", minGoodsId);
			// The map is embedded as escaped text, not as a nested object.
			jMap.put("map", json.toString());
			jArray.put(jMap);

			return execute(jArray.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ZHSQException e) {
			e.printStackTrace();
			// Rethrown so that callers see request failures, unlike the null returned for local
			// JSON errors.
			throw e;
		} catch (JsonSyntaxException e) {
			AppLogger.e(e.getMessage());
		}
		return null;
	}
}
