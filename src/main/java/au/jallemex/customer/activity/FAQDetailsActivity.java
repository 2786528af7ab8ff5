/*
 * Displays a single FAQ passed in by the launching intent. The question goes into a text view, and
 * the answer is treated as HTML and rendered in a web view on a white page body.
 */
package au.jallemex.customer.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.joanzapata.iconify.widget.IconTextView;

import dk.waxing.app.R;

public class FAQDetailsActivity extends CustomerBaseActivity {
    Toolbar myToolbar;
    TextView tv_faq_question;
    WebView wv_faq_answer;
    TextView tvBack;
    TextView ta_back;
    IconTextView ta_search;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activity_faq_details);
        myToolbar = findViewById(R.id.my_toolbar);
        tvBack = findViewById(R.id.tv_back);
        ta_back = findViewById(R.id.ta_back);

        ta_search = findViewById(R.id.ta_search);
        tv_faq_question = findViewById(R.id.tv_faq_question);
        wv_faq_answer = findViewById(R.id.wv_faq_answer);
        setSupportActionBar(myToolbar);
        ta_search.setVisibility(View.GONE);
        tvBack.setText(getResources().getString(R.string.faq));
        ta_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        Bundle extras = getIntent().getExtras();
        String question = null;
        String answer = null;
        if (extras != null) {

            question = extras.getString("question");

            // The answer is read as a Serializable and cast to String, so the caller must store a
            // String; any other type throws a ClassCastException here.
            answer = (String) extras.getSerializable("answer");
        }
        if (question != null) {
            tv_faq_question.setText(question);

        }


        // The font size is set before loading, so the answer is rendered at 15 from the start.
        wv_faq_answer.getSettings().setDefaultFontSize(15);

        if (answer != null) {
            // The answer HTML is wrapped in a body with a white background; with no answer the web
            // view stays empty.
            String text = "<body style=\"background-color:#ffffff; color: #696d6e;\">"
                    + answer
                    + "</body>";
            // A null base URL loads the page as about:blank, so relative links or images in the
            // answer have nothing to resolve against.
            wv_faq_answer.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);
        }
    }
}
