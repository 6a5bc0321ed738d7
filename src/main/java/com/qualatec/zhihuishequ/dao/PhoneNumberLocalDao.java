/*
 * Checks a phone number against bundled asset lists without any network call. The first three
 * characters pick an asset file under mobile_no, and the next four are looked up as a whole line
 * in that file. validate returns null when a match is found and a Chinese message otherwise, so
 * callers treat null as success.
 */
package com.qualatec.zhihuishequ.dao;

import android.content.res.AssetManager;

import com.qualatec.zhihuishequ.GlobalContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 本地验证电话号码，只支持山西移动
 */
public class PhoneNumberLocalDao {
    private String mTel;

    public PhoneNumberLocalDao(String tel) {
        mTel = tel;
    }

    /**
     * Example: "13912345678" opens mobile_no/139 and looks for a line equal to "1234"; mTel must
     * not be null.
     */
    public String validate() {
        String result;
        if (mTel.length() < 7) {
            result = "请输入正确的手机号码";
        } else {
            String prefix = (String) mTel.subSequence(0, 3);
            String segment = (String) mTel.subSequence(3, 7);

            GlobalContext globalContext = GlobalContext.getInstance();
            AssetManager assets = globalContext.getAssets();
            InputStream is = null;
            // A missing asset or read error is caught and falls through to the same not-supported
            // message as a failed lookup.
            try {
                is = assets.open("mobile_no" + File.separator + prefix);
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String line = br.readLine();
                while (line != null) {
                    if (segment.equals(line)) {
                        // Returning from inside try still runs the finally block, so the stream is
                        // closed on a match too.
                        return null;
                    }
                    line = br.readLine();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            result = "仅支持山西移动用户";
        }

        return result;
    }

    /**
     * Same result as validate, null meaning the number passed.
     */
    public String get() {
        return validate();
    }

}
