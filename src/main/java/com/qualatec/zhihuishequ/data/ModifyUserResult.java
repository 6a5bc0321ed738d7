package com.qualatec.zhihuishequ.data;

//修改用户信息
public class ModifyUserResult extends CommonResult{
}
