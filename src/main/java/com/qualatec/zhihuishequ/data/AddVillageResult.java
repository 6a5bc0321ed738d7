package com.qualatec.zhihuishequ.data;

/**
 * 绑定小区
 */
public class AddVillageResult extends CommonResult {
}
