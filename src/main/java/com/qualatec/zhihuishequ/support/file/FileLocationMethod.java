package com.qualatec.zhihuishequ.support.file;

/**
 * 文件存储位置分类
 */
public enum FileLocationMethod {
	/**	存储位置：头像（小） 	*/		avatar_small,
	/**	存储位置：头像（大） 	*/ 		avatar_large,
	/**	存储位置：图片（小） 	*/ 		picture_thumbnail,
	/**	存储位置：图片（中等） 	*/ 		picture_bmiddle,
	/**	存储位置：图片（大） 	*/ 		picture_large,
	/**    存储位置：表情包     */             emotion;
}
