/*
 * Reads the card from the arguments once the view is created and shows its questions as form rows.
 * On Next it pairs each input with its question, checks the required ones, and passes the answers
 * to CardSubmitter together with the tokens from SharedPreferenceData. The fields filled in
 * createContentView are read by submitAnswers and by the three @Subscribe handlers, so the view
 * must exist before either runs. Otto delivers each event to the handler whose parameter type
 * matches: a CardResult opens the next screen, a CardIssueResult marks rows, and a
 * CardDetailErrorEvent shows a snackbar.
 */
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
import app.card.issue.CardDetailErrorEvent;
import app.card.issue.CardIssueResult;
import app.card.issue.CardResult;
import app.card.issue.CardSubmitter;
import app.cardinfo.CardInfo;
import app.dashboard.CardDetailFormAdapter;
import app.model.Organization;
import app.util.AppUtils;
import app.util.ErrorMessages;
import io.id123.unionid.R;

/**
 * The "check-card-exists" step of issuing a card: the user answers the card's questions (its authentication fields), the
 * answers go to issue-card with that step, and the step the server names next is opened. The card comes as CARD, or as
 * CARD_INFO_CARD from the get-card-info path.
 */
public final class CreateCardSecurityQuestionsFragment extends CardDetailFragment {
    public static String FRAGMENT_TAG = "CreateCardSecurityQuestions";
    /**
     * Supplies the user token, device token and region at the moment of submitting, not when the
     * view is created.
     */
    private final SharedPreferenceData preferences = new SharedPreferenceData();
    private CoordinatorLayout coordinatorLayout;
    private CardDetailFormAdapter adapter;
    /**
     * The same list the adapter renders; submitAnswers matches it to the adapter's inputs by
     * index, so both must keep the same order.
     */
    private ArrayList<app.account.CardField> questions;
    private Organization organization;
    private String apiToken;
    private String templateId;
    private String cardId;
    /**
     * Neither flag is used here; both are passed unchanged to whichever next-step screen opens.
     */
    private boolean addCard;
    private boolean deepLink;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_card_security_questions, container, false);
        Bundle args = requireArguments();
        // CARD takes priority: when it is present, every value below comes from it, and cardInfo
        // is read only when it is absent.
        Card card = args.getParcelable("CARD");
        CardInfo cardInfo = args.getParcelable("CARD_INFO_CARD");
        organization = args.getParcelable("ORGANIZATION_MODEL");
        apiToken = args.getString("API_TOKEN");
        addCard = args.getBoolean("ADD_CARD");
        deepLink = args.getBoolean("IS_DEEP_LINK");
        setInvitation(deepLink);
        questions = card != null ? card.getAuthenticationFields() : cardInfo.getCardList();
        // A missing list becomes empty, so the form has no rows and Next submits an empty answer
        // list.
        if (questions == null) {
            questions = new ArrayList<>();
        }
        templateId = card != null ? card.getCardTemplateId() : cardInfo.getTemplateId();
        cardId = card != null ? card.getCardId() : cardInfo.getCardId();
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout);
        ((TextView) view.findViewById(R.id.institute_name)).setText(card != null ? card.getCardName() : cardInfo.getCardName());
        RecyclerView list = view.findViewById(R.id.rv_authentication_fields);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new CardDetailFormAdapter(getActivity(), true, questions, false, false, "en");
        list.setAdapter(adapter);
        view.findViewById(R.id.next_button).setOnClickListener(v -> submitAnswers());
        return view;
    }

    private void submitAnswers() {
        // The loop stops at the shorter of the two lists, so an extra input or question is
        // skipped.
        ArrayList<EditText> inputs = adapter.getEditableFields();
        ArrayList<CardField> answers = new ArrayList<>();
        for (int i = 0; i < inputs.size() && i < questions.size(); i++) {
            app.account.CardField question = questions.get(i);
            String value = inputs.get(i).getText().toString().trim();
            // A null required flag counts as not required. With a required label "Email" and input
            // "  ", the trimmed value is "", so the row shows please_enter + " Email" and the
            // method returns, sending nothing.
            if (Boolean.TRUE.equals(question.getFieldRequired()) && value.isEmpty()) {
                inputs.get(i).setError(getString(R.string.please_enter) + " " + question.getFieldLabel());
                return;
            }
            // The answer type is app.card.CardField, not the app.account question type; it carries
            // only the key, the type and the trimmed value.
            CardField answer = new CardField();
            answer.setFieldKey(question.getFieldKey());
            answer.setFieldType(question.getFieldType());
            answer.setFieldValue(value);
            answers.add(answer);
        }
        // The answers carry no image.
        new CardSubmitter().submitCard(getActivity(), "YOUR_APP_ID", AppUtils.getAppVersionString(getActivity(), false),
                getString(R.string.app_type), getSourceType(), apiToken, templateId,
                preferences.getValue(getActivity(), "USER_TOKEN"), preferences.getValue(getActivity(), "DEVICE_TOKEN"), answers,
                null, true, cardId, "check-card-exists", "", this, preferences.getValue(getActivity(), "DEFAULT_REGION"));
    }

    @Subscribe
    public void onIssueCardServerEvent(CardResult event) {
        // The match ignores case. An action other than the four handled below, or a null one,
        // opens nothing and leaves this screen showing.
        String next = event.getResponse().getNextStepAction();
        // The next screen gets its API token from this returned card, not from the token this
        // screen was given.
        Card nextCard = event.getResponse().getCard();
        if ("upload-photo".equalsIgnoreCase(next)) {
            AppUtils.openCardFragmentNoCardName(new CreateCardUploadPhotoFragment(), requireActivity(), CreateCardUploadPhotoFragment.CARD_STEP_TAG,
                    new Bundle(), 0, organization, null, nextCard, nextCard.getApiToken(), addCard, deepLink, false);
        } else if ("confirm-update".equalsIgnoreCase(next)) {
            AppUtils.openCardFragmentNoCardName(new CardCreateFragment(), requireActivity(), CardCreateFragment.fragmentTag,
                    new Bundle(), 0, organization, null, nextCard, nextCard.getApiToken(), addCard, deepLink, false);
        } else if ("create-card".equalsIgnoreCase(next) || "update-card".equalsIgnoreCase(next)) {
            AppUtils.openCardFragmentNoCardName(new CardEditFragment(), requireActivity(), CardEditFragment.screenName,
                    new Bundle(), 0, organization, null, nextCard, nextCard.getApiToken(), addCard, deepLink, false);
        }
    }

    /** Answers that match no record: each question's error on its row. */
    @Subscribe
    public void onIssueCardServerErrorEvent(CardIssueResult event) {
        // The server's errors go to the adapter, which places each one on its row; the inputs keep
        // their values.
        adapter.showErrors(event.getErrors());
    }

    @Subscribe
    public void onCardDetailErrorEvent(CardDetailErrorEvent event) {
        // ErrorMessages turns the code and message into the text of the snackbar.
        AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getErrorMessage(getActivity(), event.getErrorCode(), event.getErrorMessage()), true);
    }
}
