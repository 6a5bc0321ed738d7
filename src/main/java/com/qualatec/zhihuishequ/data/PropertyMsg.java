/*
 * Property-management notice: one message with its sender, type, delivery mode and handling state,
 * plus paging totals.
 */
package com.qualatec.zhihuishequ.data;

/**
 *物业管理信息
 */
public class PropertyMsg {
	/**
	 * Every field is a string, including the paging counts, so comparisons against type or status
	 * codes use string values.
	 */
	public String id; // 主健
	public String msgId; // 物业管理信息主键ID(商家传递，SM_ID)
	
	public String msgType; // 信息类型(1:紧急通知2:费用提醒3:物业关怀)
	
	public String userId; // 用户ID
	public String smId; // 短信ID
	public String smTitle; // 短信标题
	public String smContent; // 短信内容	
	public String sendMode; // 发送方式（1：立即发送，2：定时发送）
	public String sendTime; // 发送时间（如果发送方式为“2”时， 发送时间不能为空）
	public String smTheme; // 短信主题
	
	public String compId; // 公司Id
	public String districtId; // 小区ID
	public String showCount; // 每页记录数
	public String totalPage; // 总页数
	public String totalResult; // 总结果
	public String currentPage; // 当前页
	public String operateStatus; // 处理状态（对应处理状态为“4”和“5”时，所有按钮变不可用，只能看上去，不可操作）
	/**
	 * isRead is the only field without a code comment, and toString includes it last.
	 */
	public String isRead;
	/**
	 * Concatenates all fields for logging; unset fields print as "null".
	 */
	@Override
	public String toString() {
		return "PropertyMsg [id=" + id + ", msgId=" + msgId + ", msgType="
				+ msgType + ", userId=" + userId + ", smId=" + smId
				+ ", smTitle=" + smTitle + ", smContent=" + smContent
				+ ", sendMode=" + sendMode + ", sendTime=" + sendTime
				+ ", smTheme=" + smTheme + ", compId=" + compId
				+ ", districtId=" + districtId + ", showCount=" + showCount
				+ ", totalPage=" + totalPage + ", totalResult=" + totalResult
				+ ", currentPage=" + currentPage + ", operateStatus="
				+ operateStatus + ", isRead=" + isRead + "]";
	}

	
}
