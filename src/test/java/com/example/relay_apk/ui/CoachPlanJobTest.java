package com.example.relay_apk.ui;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.CoachService;
import testsupport.Launcher;

/** The training plan: four answers make a draft, a sentence changes it, and the adopted week is shown. */
@RunWith(RobolectricTestRunner.class)
public class CoachPlanJobTest {
    @Test
    public void aPlanIsBuiltChangedAdoptedAndViewed() throws Exception {
        Launcher.signIn(6201L, "plan-token");
        Launcher.launch();
        CoachService.override("GET", "/me/ai-entitlements", body -> JobSteps.paid(6201L));
        try {
            CoachPlanBuilderActivity builder = Robolectric.buildActivity(CoachPlanBuilderActivity.class,
                    new Intent(Launcher.app(), CoachPlanBuilderActivity.class).putExtra("coach_domain", "running")).setup().get();
            View screen = builder.getWindow().getDecorView();
            JobSteps.click(builder, "开始制定");
            JobSteps.click(builder, "提升耐力");
            JobSteps.click(builder, "下一步");
            JobSteps.click(builder, "下一步");
            JobSteps.click(builder, "生成训练周期");
            JobSteps.await(() -> JobSteps.text(screen).contains("第 1 周"));
            assertTrue(JobSteps.text(screen), JobSteps.text(screen).contains("轻松跑 · 45 分钟"));

            builder.refineInput.setText("每次 30 分钟");
            JobSteps.click(builder, "发送调整");
            JobSteps.await(() -> JobSteps.text(screen).contains("每次训练改为 30 分钟"));
            assertTrue(JobSteps.text(screen), JobSteps.text(screen).contains("轻松跑 · 30 分钟"));

            JobSteps.click(builder, "采用这段训练周期");
            JobSteps.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确认采用").performClick();
            JobSteps.click(builder, "查看本周课表");
            SubScreenActivity plan = JobSteps.follow(builder);
            JobSteps.await(() -> JobSteps.text(plan.getWindow().getDecorView()).contains("轻松跑"));
            assertTrue(JobSteps.text(plan.getWindow().getDecorView()).contains("轻松跑"));
        } finally {
            CoachService.override("GET", "/me/ai-entitlements", null);
        }
    }
}
