/*
 * Exercises the balance and recharge screens against the server. Each test starts with a
 * registered account whose phone and password are put straight into Common, as a login would leave
 * them. Balance checks poll until the shown value matches, recharges type into the clearable
 * fields and wait for a given toast, and backCloses checks the title's back icon.
 */
package com.evmelin.wclm1013.UI.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.evmelin.wclm1013.R;
import com.evmelin.wclm1013.ServerTestBase;
import com.evmelin.wclm1013.tools.Common;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

public class AccountTest extends ServerTestBase {

    @Before
    public void logIn() throws Exception {
        register("13700000001", "pw");
        Common.myPhone = "13700000001";
        Common.myPassword = "pw";
    }

    private MyAccountActivity balanceShown(String balance) throws Exception {
        MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        // The balance arrives asynchronously, so the check polls until the shown text equals the
        // expected one and fails after 10 s.
        assertTrue(waitFor(() -> text(account.getWindow().getDecorView(), R.id.tv_blance).equals(balance)));
        return account;
    }

    private static void recharge(PayCardActivity pay, String cardNo, String cardPwd, String toast) throws Exception {
        ((EditText) pay.findViewById(R.id.et_cardnum).findViewById(R.id.et_clear)).setText(cardNo);
        ((EditText) pay.findViewById(R.id.et_cardpwd).findViewById(R.id.et_clear)).setText(cardPwd);
        // The reset comes first so a toast left by an earlier recharge cannot satisfy the wait.
        ShadowToast.reset();
        pay.findViewById(R.id.bt_charge).performClick();
        assertTrue(toast, waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast())));
    }

    private static void backCloses(Activity activity) {
        activity.findViewById(R.id.iv_title_left).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void balanceShowsPhoneBalanceAndValidDate() throws Exception {
        MyAccountActivity account = balanceShown("0.00");
        assertEquals("13700000001", text(account.getWindow().getDecorView(), R.id.tv_phone));
        // The expected valid date is one year from today, in the yyyy-MM-dd form that LocalDate
        // prints.
        assertEquals(LocalDate.now().plusYears(1).toString(), text(account.getWindow().getDecorView(), R.id.tv_validay));
        backCloses(account);
    }

    @Test
    public void rechargeAddsTheCardOnce() throws Exception {
        // The server now holds card 880001 with password 1234 and value 50.
        server.addCard("880001", "1234", "50");
        PayCardActivity pay = Robolectric.buildActivity(PayCardActivity.class).setup().get();
        recharge(pay, "880001", "1234", "充值成功");
        balanceShown("50.00");
        // Using the same card a second time must be refused and leave the balance at 50.00, so a
        // card counts only once.
        recharge(pay, "880001", "1234", "充值失败,卡号或卡密不正确");
        balanceShown("50.00");
        backCloses(pay);
    }

    @Test
    public void rechargeRefusesEmptyFields() throws Exception {
        PayCardActivity pay = Robolectric.buildActivity(PayCardActivity.class).setup().get();
        recharge(pay, "", "1234", "请输入卡号");
        // Each empty field, card number or password, gets its own toast.
        recharge(pay, "880002", "", "请输入卡密");
    }

    @Test
    public void balanceWithWrongPasswordToasts() throws Exception {
        // A password that differs from the registered one makes the balance query fail with a
        // toast.
        Common.myPassword = "other";
        Robolectric.buildActivity(MyAccountActivity.class).setup();
        assertTrue(waitFor(() -> "查询失败".equals(ShadowToast.getTextOfLatestToast())));
    }
}
