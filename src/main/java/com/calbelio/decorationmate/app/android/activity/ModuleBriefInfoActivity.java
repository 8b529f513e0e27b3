/*
 * Looks up a fixed Chinese description by the module name passed in, and shows it with the name
 * and a hint that the module needs a company. The map keys must match the cell labels exactly. A
 * label that is not in the map shows an empty description but still gets the title and hint.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;

import java.util.HashMap;
import java.util.Map;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * Introduces one work-tab module to a user who has no company yet (WorkFragment opens it for
 * every cell then). moduleName is the cell's label.
 */
public class ModuleBriefInfoActivity extends ToolBarActivity {
    /**
     * Static and filled once when the class loads; it is only read after that.
     */
    private static final Map<String, String> BRIEFS = new HashMap<String, String>();

    static {
        BRIEFS.put("企业首页", "为企业生成一张可分享的首页，展示企业介绍、案例与联系方式，分享后可统计浏览与转发。");
        BRIEFS.put("短信营销", "选择审核通过的短信模板，向客户手机号发送营销短信，并可管理模板与查看发送历史。");
        BRIEFS.put("裂变推广", "员工一键分享企业推广页面到微信、QQ，系统统计每个人的分享与浏览，形成排行。");
        BRIEFS.put("工地直播", "把在建工地的进度、照片实时展示给业主和潜在客户，可分享并统计访问。");
        BRIEFS.put("英雄榜", "按推广、工地直播、企业首页的分享与浏览数据为员工排名。");
        BRIEFS.put("预约客户", "集中查看通过推广页面预约的客户，指派给员工跟进并一键拨打电话。");
        BRIEFS.put("公告", "向全员或指定部门、人员发布企业公告，可保存草稿，查看已读与未读。");
        BRIEFS.put("考勤", "通过WiFi或GPS定位上下班打卡、外勤签到，设置考勤规则并查看个人与企业考勤统计。");
        BRIEFS.put("审批", "发起请假、报销等审批，指定审批人，审批人可通过或拒绝，全程留痕。");
        BRIEFS.put("项目审核", "审核员工提交的新项目，通过后项目正式开工。");
        BRIEFS.put("入职审核", "审核申请加入企业的人员，通过后成为企业员工。");
    }

    @InjectView(R.id.txtModuleName)
    private TextView moduleNameText;
    @InjectView(R.id.txtBrief)
    private TextView briefText;
    @InjectView(R.id.txtHint)
    private TextView hintText;

    @InjectExtra(value = "moduleName", optional = true)
    private String moduleName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_module_brief_info);
        showBackButton();
        // A missing extra is replaced, so setTitle, the lookup and the hint never get null. The
        // screen then shows a blank title and no description.
        if (moduleName == null) {
            moduleName = "";
        }
        setTitle(moduleName);
        moduleNameText.setText(moduleName);
        // A name that is not a key gives null here, which the next line turns into empty text.
        String brief = BRIEFS.get(moduleName);
        briefText.setText(brief != null ? brief : "");
        // The name is placed inside the hint sentence: for example, 考勤 gives 创建或加入企业后即可使用考勤。
        hintText.setText("创建或加入企业后即可使用" + moduleName + "。");
    }
}
