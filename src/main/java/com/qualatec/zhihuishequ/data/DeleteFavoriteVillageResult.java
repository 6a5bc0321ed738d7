/*
 * Delete-favorite response that reuses CommonResult's string result and null-tolerant error check.
 */
package com.qualatec.zhihuishequ.data;

public class DeleteFavoriteVillageResult extends CommonResult{  
}
