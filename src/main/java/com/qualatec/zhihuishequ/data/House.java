package com.qualatec.zhihuishequ.data;

/**
 *用户信息
 */
public class House {
    /**
     * Every field starts as "", so an unset field reads as an empty string rather than null, both
     * here and when shown in the UI.
     */
    public String distId = "";//区域ID
    public String distName = "";//区域名称
    public String buildingUnit = "";//单元
    public String bulidingNo = "";//楼号
    public String houseNo = "";//楼层
    public String houseType = "";//户型
    public String houseArea = "";//房间面积
    public String houseNumber = "";//门号
    public String userId = "";//用户编号
    public String cardIden = "";//身份证
    public String mobileNo = "";//手机号码
    public String pwd = "";//密码
    public String nickName = "";//昵称
    public String userLogo = "";
	public String carNo = "";
	public String distType = "";
    public String sex = "";  
}
