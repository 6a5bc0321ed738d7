/*
 * Loads the individual contacts, indexes them by their first pinyin letter, and shows them in a
 * list with select-all and clear-selection toggling. A side letter bar calls
 * onTouchingLetterChanged, which walks forward from the touched letter through alphaCheck until it
 * finds a letter in the index. It then scrolls the list there and flashes the letter in a floating
 * window that OverlayThread hides 1.5 s after the last touch. The contact list, the index and the
 * section labels are static, so every instance shares them, and sortPingyin must run before the
 * letter bar is used.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.dao.ContactsDao;
import com.qualatec.zhihuishequ.data.Contact;
import com.qualatec.zhihuishequ.ui.adapter.SelectIndividualContactAdapter;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;
import com.qualatec.zhihuishequ.ui.view.QualatecLetterListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class SelectContactActivity extends BaseActivity
  implements QualatecLetterListView.OnTouchingLetterChangedListener, View.OnClickListener
{
  public static final String CLEAR_TEXT = "清空选择";
  public static final String DEFINE_TEXT = "确定";
  public static final String SELECT_TEXT = "全部选择";
  private static final String TAG = SelectContactActivity.class.getSimpleName();
  /**
   * Maps an uppercase initial, or "#", to the first list position where that initial starts;
   * sortPingyin replaces it each time it runs.
   */
  private static HashMap<String, Integer> alphaIndexer;
  private static SelectIndividualContactAdapter individualAdapter;
  public static ArrayList<Contact> individualsContacts;
  /**
   * Same length as the contact list; only position 0 ("#") and the positions where the initial
   * changes hold a label, and the rest stay null.
   */
  public static String[] sections;
  /**
   * Set by alphaCheck once stepping has passed 'Z', so a return to touchedLetter can be recognised
   * as a full cycle.
   */
  boolean wrapped = false;
  private TextView defind;
  private Handler handler;
  private QualatecLetterListView letterListView;
  private ListView listView;
  private TextView overlay;
  private SelectContactActivity.OverlayThread overlayThread;
  private TextView select_all;
  boolean isSelectAll = false;
  private void initOverlay()
  {
    // The Handler is made on the main thread, so the hide Runnable posted to it runs there too.
    this.handler = new Handler();
    this.overlayThread = new SelectContactActivity.OverlayThread();
    this.letterListView = ((QualatecLetterListView)findViewById(R.id.letterlist));
    this.overlay = ((TextView)LayoutInflater.from(this).inflate(R.layout.overlay, null));
    this.overlay.setVisibility(View.INVISIBLE);
    // 字母提示浮层，不获取焦点也不响应触摸
    WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
    // The overlay is a separate window added through WindowManager, not part of the layout, so
    // onDestroy must remove it.
    this.windowManager = ((WindowManager)getSystemService(WINDOW_SERVICE));
    this.windowManager.addView(this.overlay, lp);
    // Register only after the overlay window is added, since every letter callback writes to it.
    this.letterListView.setOnTouchingLetterChangedListener(this);
  }

  protected void onDestroy()
  {
    // overlay stays null if onCreate failed before initOverlay inflated it, and then there is no
    // window to remove.
    if (this.overlay != null)
       this.windowManager.removeView(this.overlay);
    super.onDestroy();
  }

  // 按拼音首字母建立索引，sections[0] 固定为 "#"
  public static ArrayList<Contact> sortPingyin(ArrayList<Contact> lists)
  {
    // A null list returns a new empty list and leaves alphaIndexer and sections as they were.
    if (lists == null)
    {
      lists = new ArrayList<Contact>();
    }
    else
    {
      alphaIndexer = new HashMap<String, Integer>();
      // The list is not reordered; positions are indexed in the order they arrive.
      sections = new String[lists.size()];
      if ((lists != null) && (lists.size() > 0))
      {
        // Position 0 is filed under "#" and under its own initial. An empty list leaves
        // alphaIndexer empty, which turns off letter jumps.
        alphaIndexer.put("#", Integer.valueOf(0));
        alphaIndexer.put(getAlpha(lists.get(0).getPy()), Integer.valueOf(0));
        sections[0] = "#";
      }
      // Example with pinyin "an", "ba", "bo", "chen": position 0 gives {#:0, A:0}, position 1 adds
      // B:1, position 2 matches "B" and is skipped, position 3 adds C:3. put overwrites, so an
      // initial found in two separate runs keeps the later start.
      for (int i = 1; i < lists.size(); i++)
      {
        String currentStr = getAlpha(lists.get(i).getPy());
        int j = i - 1;
        String previousStr = " ";
        if (j >= 0)
          previousStr = getAlpha(lists.get(i - 1).getPy());
        if (!previousStr.equals(currentStr))
        {
          String name = getAlpha(lists.get(i).getPy());
          alphaIndexer.put(name, Integer.valueOf(i));
          sections[i] = name;
        }
      }
    }
    return lists;
  }

  /**
   * Clears the shared list and closes without calling setResult, so the caller gets
   * RESULT_CANCELED.
   */
  public void cancel(View v)
  {
    individualsContacts = null;
    finish();
  }

  /**
   * Returns RESULT_OK with an Intent that holds no extras; unlike cancel and onBackPressed,
   * individualsContacts stays set.
   */
  public void defind(View v)
  {
    try
    {
      Intent intent = new Intent();
      setResult(RESULT_OK, intent);
      finish();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void onBackPressed()
  {
    // Back clears the shared list the same way cancel does.
    individualsContacts = null;
    super.onBackPressed();
  }

  public void onClick(View v)
  {
    switch (v.getId())
    {
    default:
      return;
    case R.id.select_contact_defind:
      // The result code is 200, not RESULT_OK, and no data Intent is attached.
      setResult(200);
      finish();
      return;
    case R.id.select_all:
      // isSelectAll tracks which action comes next; each press flips it and swaps the button
      // label.
      if (this.isSelectAll)
      {
        individualAdapter.clearSelect();
        this.isSelectAll = false;
        this.select_all.setText("全选");
        return;
      }
      individualAdapter.selectAll();
      this.select_all.setText("清除选择");
      this.isSelectAll = true;
      return;
    }
  }

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Any exception during setup is printed, and the activity stays open with whatever was set up
    // before it.
    try
    {
      setContentView(R.layout.acty_select_contact);
      initOverlay();
      this.listView = ((ListView)findViewById(R.id.list));
      this.defind = ((TextView)findViewById(R.id.select_contact_defind));
      this.select_all = ((TextView)findViewById(R.id.select_all));
      this.defind.setOnClickListener(this);
      this.select_all.setOnClickListener(this);
      // initData needs listView, which is looked up just above.
      initData();
      return;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private void initData()
  {
    try
    {
      individualsContacts = ContactsDao.getIndividualContactList(this);
      // The return value is ignored; the call is made for the static index it builds over the same
      // list.
      sortPingyin(individualsContacts);
      individualAdapter = new SelectIndividualContactAdapter(this, individualsContacts);
      this.listView.setAdapter(individualAdapter);
      return;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  // 取首字母的大写形式，非字母返回 "#"
  public static String getAlpha(String str)
  {
    // Examples: null, "" and "   " give "#", " zhang" trims to 'z' and gives "Z", and "3li" gives
    // "#".
    if ((str == null) || ("".equals(str)))
      return "#";
    if (str.trim().length() == 0)
      return "#";
    char c = str.trim().substring(0, 1).charAt(0);
    if (Pattern.compile("^[A-Za-z]").matcher(c + "").matches())
      return (c + "").toUpperCase();
    return "#";
  }

  /**
   * The letter the user last touched; alphaCheck stops at it after one full wrap.
   */
  char touchedLetter = '\000';
  int num = 0;
  WindowManager windowManager;


  // 返回下一个字母，超过 Z 时回绕到 A
  @SuppressLint({ "DefaultLocale" })
  public String alphaCheck(String s)
  {
    // Letters step forward by one, and past 'Z' the char drops by 26, so "Y" gives "Z" and "Z"
    // gives "A". "#" always gives "#", and so does a full turn back to touchedLetter.
    char c = s.trim().toUpperCase().toCharArray()[0];
    String next;
    if (c != '#')
    {
      // Stepping a char advances one code point, so 'C' becomes 'D'; the check below wraps 'Z'+1
      // back to 'A'.
      c++;
      if (c > 'Z')
      {
        c -= 26;
        this.wrapped = true;
      }
      // Touching "X" when no letter from X onward exists: X→Y→Z→A (wrapped)…→W→X, and that return
      // yields "#".
      if ((this.wrapped) && (c == this.touchedLetter))
      {
        this.wrapped = false;
        next = "#";
      }
      else
      {
        next = String.valueOf(c);
      }
    }
    else
    {
      next = "#";
    }
    return next;
  }

  public void onTouchingLetterChanged(String s)
  {
    int i = 0;
    // An empty index means no contacts were loaded, and the touch is ignored.
    if (!alphaIndexer.isEmpty())
    {

        // "#" keeps i at 0 and jumps to the top.
        if (!s.equals("#"))
        {
            String str;
            this.touchedLetter = s.charAt(0);
            this.wrapped = false;
            // Example with index {#:0, A:0, C:3}: touching "B" misses, alphaCheck gives "C", which
            // is found, so i = 3. The loop always ends because a non-empty index always holds "#".
            for (str = s; alphaIndexer.get(str) == null; str = alphaCheck(str));
            i = alphaIndexer.get(str).intValue();
        }


      if (this.listView.getAdapter().getCount() > 0)
         this.listView.setSelection(i);

      // The overlay shows the label at the found position, not the touched letter; with index
      // {#:0, A:0}, touching "A" gives i = 0 and shows "#".
      this.overlay.setText(sections[i]);
      this.overlay.setVisibility(View.VISIBLE);
      // Dropping the pending hide before posting it again makes the overlay disappear 1500 ms
      // after the most recent touch, not the first.
      this.handler.removeCallbacks(this.overlayThread);
      this.handler.postDelayed(this.overlayThread, 1500L);
    }
  }

  /**
   * A Runnable posted on the main Handler, not a separate thread; it hides the overlay with GONE.
   */
  private class OverlayThread
  implements Runnable
{
  public void run()
  {
    SelectContactActivity.this.overlay.setVisibility(View.GONE);
  }
}
}
