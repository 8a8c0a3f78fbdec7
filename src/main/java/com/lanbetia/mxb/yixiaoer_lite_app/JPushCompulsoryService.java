package com.lanbetia.mxb.yixiaoer_lite_app;

import cn.jpush.android.service.JCommonService;

/**
 * 继承极光 JCommonService 的空服务。
 */
public class JPushCompulsoryService extends JCommonService {
}
