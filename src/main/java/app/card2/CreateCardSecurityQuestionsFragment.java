package app.card2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import app.account.Card;
import app.account.SharedPreferenceData;
import app.card.CardField;
import app.card.issue.CardIssueResult;
import app.card.issue.CardResult;
import app.card.issue.CardSubmitter;
import app.dashboard.CardDetailFormAdapter;
import app.model.Organization;
import app.util.AppUtils;
import io.id123.unionid.R;

/**
 * The "check-card-exists" step of issuing a card: the user answers the card's questions, the
 * answers go to issue-card with that step, and the step the server names next is opened.
 */
public final class CreateCardSecurityQuestionsFragment extends CardDetailFragment {
    public static String FRAGMENT_TAG = "CreateCardSecurityQuestions";
    private final SharedPreferenceData preferences = new SharedPreferenceData();
    private CoordinatorLayout coordinatorLayout;
    private CardDetailFormAdapter adapter;
    private Card card;
    private Organization organization;
    private String apiToken;
    private boolean addCard;
    private boolean deepLink;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_card_security_questions, container, false);
        Bundle args = requireArguments();
        card = args.getParcelable("CARD");
        organization = args.getParcelable("ORGANIZATION_MODEL");
        apiToken = args.getString("API_TOKEN");
        addCard = args.getBoolean("ADD_CARD");
        deepLink = args.getBoolean("IS_DEEP_LINK");
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout);
        ((TextView) view.findViewById(R.id.institute_name)).setText(card.getCardName());
        RecyclerView list = view.findViewById(R.id.rv_authentication_fields);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new CardDetailFormAdapter(getActivity(), true, card.getFields(), false, false, "en");
        list.setAdapter(adapter);
        view.findViewById(R.id.next_button).setOnClickListener(v -> submitAnswers());
        return view;
    }

    private void submitAnswers() {
        ArrayList<EditText> inputs = adapter.getEditableFields();
        ArrayList<CardField> answers = new ArrayList<>();
        for (int i = 0; i < inputs.size() && i < card.getFields().size(); i++) {
            app.account.CardField question = card.getFields().get(i);
            String value = inputs.get(i).getText().toString().trim();
            if (Boolean.TRUE.equals(question.getFieldRequired()) && value.isEmpty()) {
                inputs.get(i).setError(getString(R.string.please_enter) + " " + question.getFieldLabel());
                return;
            }
            CardField answer = new CardField();
            answer.setFieldKey(question.getFieldKey());
            answer.setFieldType(question.getFieldType());
            answer.setFieldValue(value);
            answers.add(answer);
        }
        new CardSubmitter().submitCard(getActivity(), "YOUR_APP_ID", AppUtils.getAppVersionString(getActivity(), false),
                getString(R.string.app_type), "search", apiToken, card.getCardTemplateId(),
                preferences.getValue(getActivity(), "USER_TOKEN"), preferences.getValue(getActivity(), "DEVICE_TOKEN"), answers,
                null, addCard, card.getCardId(), "check-card-exists", "", this, preferences.getValue(getActivity(), "DEFAULT_REGION"));
    }

    @Subscribe
    public void onIssueCardServerEvent(CardResult event) {
        String next = event.getResponse().getNextStepAction();
        Card nextCard = event.getResponse().getCard();
        if ("upload-photo".equalsIgnoreCase(next)) {
            AppUtils.openCardFragmentNoCardName(new CreateCardUploadPhotoFragment(), requireActivity(), CreateCardUploadPhotoFragment.CARD_STEP_TAG,
                    new Bundle(), 0, organization, null, nextCard, apiToken, addCard, deepLink, false);
        } else if ("confirm-update".equalsIgnoreCase(next)) {
            AppUtils.openCardFragmentNoCardName(new CardCreateFragment(), requireActivity(), CardCreateFragment.fragmentTag,
                    new Bundle(), 0, organization, null, nextCard, apiToken, addCard, deepLink, false);
        } else if ("create-card".equalsIgnoreCase(next) || "update-card".equalsIgnoreCase(next)) {
            AppUtils.openCardFragmentNoCardName(new CardEditFragment(), requireActivity(), CardEditFragment.screenName,
                    new Bundle(), 0, organization, null, nextCard, apiToken, addCard, deepLink, false);
        }
    }

    @Subscribe
    public void onIssueCardServerErrorEvent(CardIssueResult event) {
        AppUtils.showSnackbarOnLayout(coordinatorLayout, event.getErrors().get(0).getErrorMessage(), true);
    }
}
