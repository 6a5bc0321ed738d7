/*
 * Inner status of a response; most result wrappers delegate to it.
 */
package com.qualatec.zhihuishequ.data;

public class InnerBaseResult {
    public String status;
    public String des;
    public String getError(){//获取错误信息
        // A null or any non-"1" status returns des.
        if(!"1".equals(status))
            return des;
        else
            return null;
    }
}
