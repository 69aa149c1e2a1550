/*
 * Builds a search bar whose text field starts a search either from the keyboard's search or Enter
 * action or from a tap on a row that echoes the typed text. Both paths hide the soft keyboard,
 * then pass the current text to an optional SearchController set by the host; with none set, no
 * search runs. The cancel button closes the hosting activity. The view fields are only filled in
 * onCreateView, so getKey and setKeyHint need it to have run first.
 */
package com.velrano.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrano.R;

/** 搜索栏
*
*/
public class SearchHeaderFragment extends BaseFragment {

    //取消
    private TextView cancel;

    //关键词
    private TextView key;

    //关键词线性布局
    private LinearLayout key_ll;

    //关键词编辑框
    EditText keyword;

    //搜索执行控制器
    private SearchController controller;

    /**
     * May be set or replaced at any time, since the controller is read when each search fires.
     */
    public void setController(SearchController controller) {
        this.controller = controller;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // root is the inherited field that findViewById in initView searches, so it must be
        // assigned before initView runs.
        root = inflater.inflate(R.layout.search_header, container, false);
        initView();
        return root;
    }

    public void initView() {
        cancel = (TextView) findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        keyword = (EditText) findViewById(R.id.keyword);

        // Asks the keyboard to show a search action, which the listener below matches by
        // IME_ACTION_SEARCH.
        keyword.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        keyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    hideKeyBorad();
                    if (controller != null) {
                        controller.doSearch(getKey());
                    }
                    // Returning true consumes the action so the field does not also apply its
                    // default handling.
                    handled = true;
                }
                return handled;
            }
        });
        key = (TextView) findViewById(R.id.key);
        key_ll = (LinearLayout) findViewById(R.id.key_ll);
        key_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyBorad();
                if (controller != null) {
                    controller.doSearch(getKey());
                }
            }
        });

        keyword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Mirrors the field into the echo row on every edit, e.g. typing "ab" shows the
                // row with "ab" and deleting both letters hides it.
                key.setText(keyword.getEditableText().toString());
                if (TextUtils.isEmpty(key.getText())) {
                    key_ll.setVisibility(View.GONE);
                } else {
                    key_ll.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    //隐藏键盘
    private void hideKeyBorad() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Uses the focused view's window token, so a focused view must exist when this runs.
        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                        .getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public String getKey() {
        // Reads the live field text, the same value both search paths pass to doSearch.
        return keyword.getEditableText().toString();
    }

    //设置搜索框的提示文字
    public void setKeyHint(String str){
        keyword.setHint(str);
    }

    public interface SearchController{
        void doSearch(String key);
    }
}
