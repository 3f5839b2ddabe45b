/*
 * Renders each card field as one form row in a RecyclerView, with a label, a single text input or
 * split day/month/year inputs for dates, a read-only value line, and an error line. On bind it
 * picks the row's visibility and fills its text from the field's own value, a profile or session
 * lookup, or caller-supplied prefilled values, then sets how editable the row is. Rows are
 * recorded by adapter position in shared arrays, which the getters and showErrors read back. Date
 * rows open a picker; the row that opened it is remembered in pendingDateIndex, so onDateSet can
 * write the chosen date back to the right input later.
 */
package app.dashboard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.account.CardField;
import app.card.CardResponse;
import app.database.IdeeDatabaseHelper;

import app.util.AppUtils;
import app.util.DateUtils;
import app.util.ErrorLogger;
import app.util.FieldValueResolver;
import app.util.TitledDatePickerDialog;

import io.id123.unionid.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

public class CardDetailFormAdapter extends RecyclerView.Adapter<CardDetailFormAdapter.FieldViewHolder>
        implements DatePickerDialog.OnDateSetListener {

    /**
     * Used for inflation, resources and database access; showDatePicker casts it to Activity, so
     * the picker needs an Activity context.
     */
    private final Context context;
    /**
     * Adapter-wide switch: when false, rows start non-focusable and clicking a date row does not
     * open the picker.
     */
    private final boolean editable;
    /**
     * One row per entry; the position-indexed arrays below are sized from it once, so its size
     * must not change while the adapter is in use.
     */
    private final ArrayList<CardField> items;
    /**
     * When true, the first fill branch in onBindViewHolder is used, which uses tips as hints and
     * the field type before any lookup.
     */
    private final boolean showHints;
    /**
     * Used only when showHints is false; deeplink-sourced fields then read a session value instead
     * of going through the profile lookup.
     */
    private final boolean useExternalSuggestions;
    /**
     * Language for the localized resources used to replace three built-in labels.
     */
    private final String language;

    /**
     * Indexed by adapter position; a slot stays null until its row is first bound, and a rebind
     * overwrites it with the new holder's input.
     */
    private final EditText[] inputFields;
    /**
     * Holds the error line of each bound row, indexed by position like inputFields.
     */
    private final TextView[] errorViews;
    /**
     * Appended on every bind in bind order, not position order.
     */
    private final ArrayList<EditText> inputs = new ArrayList<>();
    /**
     * For each bound position, the day, month and year inputs of a date row, or an empty list for
     * any other row; null until bound.
     */
    private final ArrayList<EditText>[] dateInputsByRow;
    /**
     * Header label views added on every bind, so a recycled holder that is bound again appears
     * more than once.
     */
    private final ArrayList<TextView> valueViews = new ArrayList<>();

    /**
     * Three entries from DateUtils.getDateOrder, compared with DateUtils.DAY, MONTH and YEAR to
     * order the split date inputs.
     */
    private String[] dateFormat;
    /**
     * Position of the row whose date picker was opened last; onDateSet writes the picked date into
     * inputFields at this index.
     */
    private int pendingDateIndex = 0;
    private int skippedCount = 0;
    /**
     * Lowercased format text such as "(dd/mm/yyyy)", set by the first date row laid out and kept
     * afterwards; empty until then, which makes the focus-advance logic fall back to month, day,
     * year order.
     */
    private String dateFormatPattern = "";
    /**
     * Optional text per position, applied after the normal fill so it overrides it; null means
     * none.
     */
    private SparseArray<String> prefilledValues;

    public CardDetailFormAdapter(Context context, boolean editable, ArrayList<CardField> items,
                                 boolean showHints, boolean useExternalSuggestions, String language) {
        this.context = context;
        this.language = language;
        this.editable = editable;
        this.items = items;
        this.showHints = showHints;
        this.useExternalSuggestions = useExternalSuggestions;
        // Both arrays hold one slot per item, so a row bound at position p can be addressed later
        // by p.
        this.inputFields = new EditText[items.size()];
        this.errorViews = new TextView[items.size()];
        this.dateInputsByRow = (ArrayList<EditText>[]) new ArrayList[items.size()];
        // Date part order follows the device's system locale, not the context's configuration or
        // the language passed in.
        this.dateFormat = DateUtils.getDateOrder(Resources.getSystem().getConfiguration().locale);
    }

    // Shifts a UTC timestamp by the default time zone's offset.
    public static long toLocalMillis(long utcMillis) {
        // getOffset takes the instant itself, so daylight saving in force at that moment is
        // included; for a zone at UTC-5, an input of 0 gives -18,000,000.
        return utcMillis + java.util.TimeZone.getDefault().getOffset(utcMillis);
    }

    /**
     * Every row uses the same layout; there is a single view type.
     */
    @Override
    public FieldViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.list_item_card_detail_fill_form, parent, false);
        return new FieldViewHolder(view);
    }

    /**
     * The lint check is suppressed because the listeners set below capture the bound position
     * instead of reading the holder's current position.
     */
    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(FieldViewHolder holder, int position) {
        configureMandatoryStar(holder, position);
        // Registering the views by position first lets showErrors, onFieldClick and the getters
        // reach this row even if the fill below throws part way.
        inputs.add(holder.inputEdit);
        errorViews[position] = holder.errorText;
        inputFields[position] = holder.inputEdit;
        valueViews.add(holder.headerText);
        // The watcher belongs to the holder, so it must be removed before a recycled holder gets
        // one for its new position.
        if (holder.inputWatcher != null)
            holder.inputEdit.removeTextChangedListener(holder.inputWatcher);

        // Registers the date parts and lays them out before any text is set, so the part watchers
        // are in place when bindDateFields fills them.
        prepareDateFields(holder, position);
        // The field key as tag is how showErrors finds the input that a server error refers to.
        holder.inputEdit.setTag(items.get(position).getFieldKey());
        holder.inputEdit.setOnEditorActionListener((v, actionId, event) -> onEditorAction(position, holder, v, actionId, event));

        // The watcher from the previous bind is removed above, so a recycled holder keeps only one.
        holder.inputWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The identity check makes sure the Editable is this input's own text; if it holds
                // only whitespace, AppUtils.removeSpacesFromText is applied to it.
                if (s == holder.inputEdit.getEditableText() && holder.inputEdit.getText().toString().trim().isEmpty()) {
                    AppUtils.removeSpacesFromText(s, holder.inputEdit);
                }
                // Once the text reaches the field's maximum, a LengthFilter of that size is
                // installed, which replaces every filter already on the input. With a maximum of
                // 10, the filter is added when the tenth character arrives and blocks the
                // eleventh; a maximum of 0 or less adds nothing.
                if (items.get(position).getFieldMaxLength() > 0 && holder.inputEdit.getText().toString().length() >= items.get(position).getFieldMaxLength()) {
                    setMaxLength(holder.inputEdit, items.get(position).getFieldMaxLength());
                }
            }
        };
        holder.inputEdit.addTextChangedListener(holder.inputWatcher);

        // Rows with no key, or with a "thumb" or "logo" key in any letter case, are never shown;
        // isLastVisibleInput applies the same test.
        if(items.get(position).getFieldKey()==null || items.get(position).getFieldKey().equalsIgnoreCase("thumb") || items.get(position).getFieldKey().equalsIgnoreCase("logo")){
            skippedCount++;
            holder.cardLayout.setVisibility(View.GONE);
        }else if(items.get(position).getFieldVisible()) {
            holder.cardLayout.setVisibility(View.VISIBLE);
            holder.headerText.setText(items.get(position).getFieldLabel());
            // These three labels, matched in any letter case, are replaced with strings localized
            // for the adapter's language; any other label is shown as received.
            if(holder.headerText.getText().toString().equalsIgnoreCase("Expiration"))
                holder.headerText.setText(AppUtils.createLocalizedResources(context, language).getString(R.string.expiration_text).toString());
            else if(holder.headerText.getText().toString().equalsIgnoreCase("full name"))
                holder.headerText.setText(AppUtils.createLocalizedResources(context, language).getString(R.string.full_name).toString());
            else if(holder.headerText.getText().toString().equalsIgnoreCase("Barcode"))
                holder.headerText.setText(AppUtils.createLocalizedResources(context, language).getString(R.string.barcode).toString());
            // The content description keeps the label as received, even when the header shows a
            // localized replacement.
            holder.inputEdit.setContentDescription(items.get(position).getFieldLabel());
            // Without a type, the source decides: profile or deeplink sources look up a value and
            // fall back to the field value when the lookup is empty, and any other source shows
            // the value, or the tip as a hint when there is no value.
            if (showHints) {
                if (AppUtils.isNullOrEmpty(items.get(position).getFieldType())) {
                    if (AppUtils.isNullOrEmpty(items.get(position).getFieldSource())) {
                        if (AppUtils.isNullOrEmpty(items.get(position).getFieldValue()))
                            holder.inputEdit.setHint(items.get(position).getFieldTip());
                        else
                            holder.inputEdit.setText(items.get(position).getFieldValue());
                    } else if (items.get(position).getFieldSource().equalsIgnoreCase("profile:user")
                            || items.get(position).getFieldSource().equalsIgnoreCase("external:deeplink")) {
                        String prefilledValue = FieldValueResolver.getProfileField(items.get(position).getFieldSource(),
                                items.get(position).getFieldSourceKey(), items.get(position).getFieldFormat(), IdeeDatabaseHelper.getInstance(context));
                        if(prefilledValue.isEmpty())
                            holder.inputEdit.setText(items.get(position).getFieldValue());
                        else holder.inputEdit.setText(prefilledValue);
                    } else if (AppUtils.isNullOrEmpty(items.get(position).getFieldValue()))
                        holder.inputEdit.setHint(items.get(position).getFieldTip());
                    else
                        holder.inputEdit.setText(items.get(position).getFieldValue());
                } else if (items.get(position).getFieldType().equalsIgnoreCase("date and time") || items.get(position).getFieldType().equalsIgnoreCase("date")) {
                    try {
                        holder.inputEdit.setText(new DateUtils().formatIsoDate(items.get(position).getFieldValue(), items.get(position).getFieldFormat()));
                        bindDateFields(holder, new DateUtils().parseDate(items.get(position).getFieldValue(), items.get(position).getFieldFormat()));
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                } else if (AppUtils.isNullOrEmpty(items.get(position).getFieldSource())) {
                    if (AppUtils.isNullOrEmpty(items.get(position).getFieldValue()))
                        holder.inputEdit.setHint(items.get(position).getFieldTip());
                    else
                        holder.inputEdit.setText(items.get(position).getFieldValue());
                } else if (items.get(position).getFieldSource().equalsIgnoreCase("profile:user")
                        || items.get(position).getFieldSource().equalsIgnoreCase("external:deeplink")) {
                    String prefilledValue = FieldValueResolver.getProfileField(items.get(position).getFieldSource(),
                            items.get(position).getFieldSourceKey(), items.get(position).getFieldFormat(), IdeeDatabaseHelper.getInstance(context));
                    if(prefilledValue.isEmpty())
                        holder.inputEdit.setText(items.get(position).getFieldValue());
                    else holder.inputEdit.setText(prefilledValue);
                } else if (AppUtils.isNullOrEmpty(items.get(position).getFieldValue()))
                    holder.inputEdit.setHint(items.get(position).getFieldTip());
                else
                    holder.inputEdit.setText(items.get(position).getFieldValue());
            } else if (useExternalSuggestions) {
                // A non-empty lookup result always wins here; only an empty one falls back to the
                // rules based on type and value.
                String prefilledValue;
                if(items.get(position).getFieldSource()!=null && items.get(position).getFieldSource().equalsIgnoreCase("external:deeplink"))
                    prefilledValue = FieldValueResolver.getSessionValue(items.get(position).getFieldSourceKey());
                else prefilledValue = FieldValueResolver.getProfileField(items.get(position).getFieldSource(),
                        items.get(position).getFieldSourceKey(), items.get(position).getFieldFormat(), IdeeDatabaseHelper.getInstance(context));
                // Without braces, the else further down pairs with this isEmpty check, so a
                // non-empty lookup goes straight to setText.
                if (prefilledValue.isEmpty())
                    if (AppUtils.isNullOrEmpty(items.get(position).getFieldType())) {
                        if (AppUtils.isNullOrEmpty(items.get(position).getFieldValue()))
                            holder.inputEdit.setHint(items.get(position).getFieldTip());
                        else
                            holder.inputEdit.setText(items.get(position).getFieldValue());
                    } else if (items.get(position).getFieldType().equalsIgnoreCase("date and time") || items.get(position).getFieldType().equalsIgnoreCase("date")) {
                        try {
                            // The tip is set as hint first so it still shows if the formatted date
                            // turns out empty.
                            holder.inputEdit.setHint(items.get(position).getFieldTip());
                            holder.inputEdit.setText(new DateUtils().formatIsoDate(items.get(position).getFieldValue(), items.get(position).getFieldFormat()));
                            bindDateFields(holder, new DateUtils().parseDate(items.get(position).getFieldValue(), items.get(position).getFieldFormat()));
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    } else if (AppUtils.isNullOrEmpty(items.get(position).getFieldValue()))
                        holder.inputEdit.setHint(items.get(position).getFieldTip());
                    else
                        holder.inputEdit.setText(items.get(position).getFieldValue());
                else
                    holder.inputEdit.setText(prefilledValue);
            } else {
                // In this branch every field goes through the profile lookup, whatever its source.
                String prefilledValue = FieldValueResolver.getProfileField(items.get(position).getFieldSource(),
                        items.get(position).getFieldSourceKey(), items.get(position).getFieldFormat(), IdeeDatabaseHelper.getInstance(context));
                if (prefilledValue.isEmpty())
                    if (AppUtils.isNullOrEmpty(items.get(position).getFieldType())) {
                        if (AppUtils.isNullOrEmpty(items.get(position).getFieldValue()))
                            holder.inputEdit.setHint(items.get(position).getFieldTip());
                        else
                            holder.inputEdit.setText(items.get(position).getFieldValue());
                    } else if (items.get(position).getFieldType().equalsIgnoreCase("date and time") || items.get(position).getFieldType().equalsIgnoreCase("date")) {
                        try {
                            holder.inputEdit.setHint(items.get(position).getFieldTip());
                            holder.inputEdit.setText(new DateUtils().formatIsoDate(items.get(position).getFieldValue(), items.get(position).getFieldFormat()));
                            bindDateFields(holder, new DateUtils().parseDate(items.get(position).getFieldValue(), items.get(position).getFieldFormat()));
                            // A date that is shown but read-only is displayed only through
                            // valueText; otherwise the split inputs are rebuilt and the line under
                            // them is kept but hidden.
                            if (!items.get(position).getFieldEditable() && items.get(position).getFieldVisible()) {
                                holder.inputEdit.setVisibility(View.GONE);
                                holder.dateLayout.setVisibility(View.GONE);
                                holder.formatHint.setVisibility(View.GONE);
                                holder.divider.setVisibility(View.GONE);
                                holder.valueText.setVisibility(View.VISIBLE);
                            } else {
                                setupDateFields(holder, position);
                                holder.divider.setVisibility(View.INVISIBLE);
                                holder.valueText.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    } else if (AppUtils.isNullOrEmpty(items.get(position).getFieldValue()))
                        holder.inputEdit.setHint(items.get(position).getFieldTip());
                    else
                        holder.inputEdit.setText(items.get(position).getFieldValue());
                else
                    holder.inputEdit.setText(prefilledValue);
            }
        } else holder.cardLayout.setVisibility(View.GONE);
        // Runs after the fill, so the editability rules can override the visibility choices made
        // above.
        configureFieldState(position, holder);
        holder.inputEdit.setOnClickListener(v -> onFieldClick(position, holder, v));
        try {
            // A non-empty entry replaces the text set above; for date rows the entry is parsed as
            // a short date, shifted by toLocalMillis and split into parts. Any exception here is
            // swallowed, leaving the text already set.
            if(prefilledValues != null && prefilledValues.get(position,null)!=null) {
                if(!prefilledValues.get(position).equals(""))
                    holder.inputEdit.setText(prefilledValues.get(position));
                if (items.get(position).getFieldType().equalsIgnoreCase("date and time") || items.get(position).getFieldType().equalsIgnoreCase("date")) {
                    long epochUTCMillis = new DateUtils().parseShortDate(prefilledValues.get(position)).getTime();
                    // bindDateFields reads UTC fields, so the shift makes them match local ones:
                    // 23:00 UTC in a zone at UTC+2 becomes 01:00 of the next UTC day, and the day
                    // input shows that local day.
                    Date date = new Date(toLocalMillis(epochUTCMillis));
                    bindDateFields(holder, date);
                }
            }
        }catch (Exception ignored) {}
        // Copies the final input text, so read-only rows display whatever the fill and prefilled
        // values produced.
        holder.valueText.setText(holder.inputEdit.getText());
        try {
            // Links are applied only when the value line is showing. Website and phone types show
            // the display text and link to the link value; any other type shows the link value
            // itself. A failure leaves the plain text.
            if(items.get(position).getFieldDisplayInfo() != null && holder.valueText.getVisibility()== View.VISIBLE){
                if(items.get(position).getFieldDisplayInfo().getType().equals("website")) {
                    AppUtils.setLinkedText(context, holder.valueText, items.get(position).getFieldDisplayInfo().getDisplayText(),
                            items.get(position).getFieldDisplayInfo().getLinkValue(), items.get(position).getFieldDisplayInfo().getType());
                    AppUtils.setAccessibilityDescription(holder.valueText, holder.valueText.getText().toString() + " Link");
                } else if (items.get(position).getFieldDisplayInfo().getType().equals("phone")) {
                    AppUtils.setLinkedText(context, holder.valueText, items.get(position).getFieldDisplayInfo().getDisplayText(),
                            items.get(position).getFieldDisplayInfo().getLinkValue(), items.get(position).getFieldDisplayInfo().getType());
                    AppUtils.setAccessibilityDescription(holder.valueText, holder.valueText.getText().toString() + " Phone Number");
                } else {
                    AppUtils.setLinkedText(context, holder.valueText, items.get(position).getFieldDisplayInfo().getLinkValue(),
                            items.get(position).getFieldDisplayInfo().getLinkValue(), items.get(position).getFieldDisplayInfo().getType());
                    AppUtils.setAccessibilityDescription(holder.valueText, holder.valueText.getText().toString() + " Link");
                }
            }
        }catch (Exception ignored){}
    }

    /**
     * Shows the star for required fields and hides it otherwise, so a recycled holder does not
     * keep the previous row's star.
     */
    private void configureMandatoryStar(FieldViewHolder holder, int position) {
        if (items.get(position).getFieldRequired()) {
            holder.mandatoryStar.setVisibility(View.VISIBLE);
        } else {
            holder.mandatoryStar.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false so the keyboard action still gets its default handling. Unlike onFieldClick,
     * this path opens the picker based only on the field's own editable flag.
     */
    private boolean onEditorAction(int position, FieldViewHolder holder, TextView v, int actionId, KeyEvent event) {
        // Hide the keyboard once the last visible input is reached, accounting for skipped rows
        if (isLastVisibleInput(position))
            AppUtils.hideKeyboardFromFocus(context);
        if (items.get(position).getFieldType() != null && (items.get(position).getFieldType().equalsIgnoreCase("date and time") || items.get(position).getFieldType().equalsIgnoreCase("date"))) {
            AppUtils.hideKeyboardFromFocus(context);
            if (items.get(position).getFieldEditable()) {
                holder.errorText.setText("");
                holder.errorText.setVisibility(View.GONE);
                showDatePicker(items.get(position).getFieldLabel());
                // The picker result arrives later through onDateSet, which reads this index;
                // opening another picker before choosing retargets it.
                pendingDateIndex = position;
            }
        }
        if (!items.get(position).getFieldEditable())
            AppUtils.hideKeyboardFromFocus(context);
        return false;
    }

    /**
     * Walks backwards to the last row that bind would show and compares it with position. With
     * five items where the last two have a "logo" key or are not visible, index 2 is the last
     * visible input. Returns false when no row is visible.
     */
    private boolean isLastVisibleInput(int position) {
        for (int i = items.size() - 1; i >= 0; i--) {
            String key = items.get(i).getFieldKey();
            if (key != null && !key.equalsIgnoreCase("thumb") && !key.equalsIgnoreCase("logo") && items.get(i).getFieldVisible())
                return i == position;
        }
        return false;
    }

    /**
     * Uses the error view stored at bind time for this position, so the error is cleared even on a
     * non-date row.
     */
    private void onFieldClick(int position, FieldViewHolder holder, View v) {
        errorViews[position].setText("");
        errorViews[position].setVisibility(View.GONE);
        if (items.get(position).getFieldType() != null && (items.get(position).getFieldType().equalsIgnoreCase("date and time") || items.get(position).getFieldType().equalsIgnoreCase("date"))) {
            AppUtils.hideKeyboardFromFocus(context);
            // Both the field and the whole adapter must be editable for the picker to open.
            if (items.get(position).getFieldEditable() && editable) {
                holder.errorText.setText("");
                holder.errorText.setVisibility(View.GONE);
                showDatePicker(items.get(position).getFieldLabel());
                pendingDateIndex = position;
            }
        }
    }

    /**
     * Each part input gets a watcher that mirrors the three parts into the single input and moves
     * focus once a part is full.
     */
    private void addDateFieldWatchers(EditText editText, FieldViewHolder holder) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String day = holder.dayInput.getText().toString();
                String month = holder.monthInput.getText().toString();
                String year = holder.yearInput.getText().toString();
                // A month from 1 to 12 picks the short month name of the default locale; month 3
                // reads index 2, giving text like "Mar" followed by the day and year. Any other
                // non-empty month shows the placeholder "00/00/0000".
                if (!month.isEmpty() && Integer.parseInt(month) <= 12 && Integer.parseInt(month) > 0) {
                    DateFormatSymbols dfs = new DateFormatSymbols();
                    String[] months = dfs.getShortMonths();
                    String monthName = months[Integer.parseInt(month) - 1];
                    String date = monthName + " " + day + ", " + year;
                    holder.inputEdit.setText(date);
                } else
                    holder.inputEdit.setText("00/00/0000");
                // When all three parts are empty the single input is cleared, overriding the
                // placeholder set just above.
                if (day.isEmpty() && month.isEmpty() && year.isEmpty()) {
                    holder.inputEdit.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Move focus to the next date part once the current one is complete
                if (!dateFormatPattern.equals("") && !dateFormatPattern.equals("(mm/dd/yyyy)")) {
                    if (dateFormatPattern.equals("(dd/mm/yyyy)")) {
                        if (holder.monthInput.hasFocus() && holder.monthInput.getText().length() == 2) {
                            // The full part is found by focus and length; s is checked again so
                            // focus moves only when the edited text itself has the full length.
                            if (s.length() == 2)
                                holder.yearInput.requestFocus();
                            holder.yearInput.setSelection(holder.yearInput.length());
                        }
                        if (holder.dayInput.hasFocus() && holder.dayInput.getText().length() == 2) {
                            if (s.length() == 2)
                                holder.monthInput.requestFocus();
                            holder.monthInput.setSelection(holder.monthInput.length());
                        }
                    } else if (dateFormatPattern.equals("(yyyy/dd/mm)")) {
                        if (holder.dayInput.hasFocus() && holder.dayInput.getText().length() == 2) {
                            if (s.length() == 2)
                                holder.monthInput.requestFocus();
                            holder.monthInput.setSelection(holder.monthInput.length());
                        }
                        if (holder.yearInput.hasFocus() && holder.yearInput.getText().length() == 4) {
                            if (s.length() == 4)
                                holder.dayInput.requestFocus();
                            holder.dayInput.setSelection(holder.dayInput.length());
                        }
                    } else if (dateFormatPattern.equals("(yyyy/mm/dd)")) {
                        if (holder.monthInput.hasFocus() && holder.monthInput.getText().length() == 2) {
                            if (s.length() == 2)
                                holder.dayInput.requestFocus();
                            holder.dayInput.setSelection(holder.dayInput.length());
                        }
                        if (holder.yearInput.hasFocus() && holder.yearInput.getText().length() == 4) {
                            if (s.length() == 4)
                                holder.monthInput.requestFocus();
                            holder.monthInput.setSelection(holder.monthInput.length());
                        }
                    }
                } else {
                    if (holder.dayInput.hasFocus() && holder.dayInput.getText().length() == 2) {
                        if (s.length() == 2)
                            holder.yearInput.requestFocus();
                        holder.yearInput.setSelection(holder.yearInput.length());
                    }
                    if (holder.monthInput.hasFocus() && holder.monthInput.getText().length() == 2) {
                        if (s.length() == 2)
                            holder.dayInput.requestFocus();
                        holder.dayInput.setSelection(holder.dayInput.length());
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the date row in the order given by dateFormat, with a separator after the first and
     * second slot, and builds a hint from the same order. With DAY, MONTH, YEAR it adds day,
     * separator, month, separator, year and shows "(dd/MM/yyyy)". A slot that matches none of the
     * three adds no input, but its separator is still added.
     */
    private void setupDateFields(FieldViewHolder holder, int position) {
        if (items.get(position).getFieldType().equalsIgnoreCase("date and time") || items.get(position).getFieldType().equalsIgnoreCase("date")) {
            holder.inputEdit.setVisibility(View.GONE);
            holder.dateLayout.setVisibility(View.VISIBLE);
            // Clearing first detaches the parts added by an earlier bind, since addView rejects a
            // view that already has a parent.
            holder.dateLayout.removeAllViews();
            ArrayList<EditText> arrayList = new ArrayList<>();
            String formatInAndroidDate = "(";
            if (Objects.equals(dateFormat[0], DateUtils.DAY)) {
                holder.dateLayout.addView(holder.dayInput);
                arrayList.add(holder.dayInput);
                formatInAndroidDate += "dd";
            }
            if (Objects.equals(dateFormat[0], DateUtils.MONTH)) {
                holder.dateLayout.addView(holder.monthInput);
                arrayList.add(holder.monthInput);
                formatInAndroidDate += "MM";
            }
            if (Objects.equals(dateFormat[0], DateUtils.YEAR)) {
                holder.dateLayout.addView(holder.yearInput);
                arrayList.add(holder.yearInput);
                formatInAndroidDate += "yyyy";
            }
            holder.dateLayout.addView(holder.firstSeparator);
            formatInAndroidDate += "/";
            if (Objects.equals(dateFormat[1], DateUtils.DAY)) {
                formatInAndroidDate += "dd";
                arrayList.add(holder.dayInput);
                holder.dateLayout.addView(holder.dayInput);
            }
            if (Objects.equals(dateFormat[1], DateUtils.MONTH)) {
                formatInAndroidDate += "MM";
                arrayList.add(holder.monthInput);
                holder.dateLayout.addView(holder.monthInput);
            }
            if (Objects.equals(dateFormat[1], DateUtils.YEAR)) {
                holder.dateLayout.addView(holder.yearInput);
                arrayList.add(holder.yearInput);
                formatInAndroidDate += "yyyy";
            }
            holder.dateLayout.addView(holder.secondSeparator);
            formatInAndroidDate += "/";
            if (Objects.equals(dateFormat[2], DateUtils.DAY)) {
                holder.dateLayout.addView(holder.dayInput);
                arrayList.add(holder.dayInput);
                formatInAndroidDate += "dd";
            }
            if (Objects.equals(dateFormat[2], DateUtils.MONTH)) {
                holder.dateLayout.addView(holder.monthInput);
                arrayList.add(holder.monthInput);
                formatInAndroidDate += "MM";
            }
            if (Objects.equals(dateFormat[2], DateUtils.YEAR)) {
                holder.dateLayout.addView(holder.yearInput);
                arrayList.add(holder.yearInput);
                formatInAndroidDate += "yyyy";
            }
            formatInAndroidDate += ")";
            // Only the first date row laid out sets the pattern; all later rows share it.
            if (dateFormatPattern.equals("")) {
                dateFormatPattern = formatInAndroidDate.toLowerCase(Locale.ROOT);
            }
            holder.formatHint.setText(formatInAndroidDate);
            holder.formatHint.setVisibility(View.VISIBLE);
            // Each part is linked to the part after it.
            for (int i = 0; i < arrayList.size() - 1; i++) {
                arrayList.get(i).setNextFocusDownId(arrayList.get(i + 1).getId());
            }
        } else {
            holder.inputEdit.setVisibility(View.VISIBLE);
            holder.dateLayout.setVisibility(View.GONE);
            holder.formatHint.setVisibility(View.GONE);
        }
    }

    @SuppressLint("SetTextI18n")
    private void bindDateFields(FieldViewHolder holder, Date date) {
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);

        holder.dayInput.setText(calendar.get(Calendar.DAY_OF_MONTH) <= 9 ? "0" + calendar.get(Calendar.DAY_OF_MONTH) : calendar.get(Calendar.DAY_OF_MONTH) + "");
        holder.monthInput.setText((calendar.get(Calendar.MONTH) + 1) <= 9 ? "0" + (calendar.get(Calendar.MONTH) + 1) : (calendar.get(Calendar.MONTH) + 1) + "");
        holder.yearInput.setText(calendar.get(Calendar.YEAR) + "");
    }

    @SuppressLint("SetTextI18n")
    private void prepareDateFields(FieldViewHolder holder, int position) {
        if (items.get(position).getFieldType().equalsIgnoreCase("date and time") || items.get(position).getFieldType().equalsIgnoreCase("date")) {
            ArrayList<EditText> dateInputs = new ArrayList<>();
            dateInputs.add(holder.dayInput);
            dateInputs.add(holder.monthInput);
            dateInputs.add(holder.yearInput);
            dateInputsByRow[position] = dateInputs;
            addDateFieldWatchers(holder.dayInput, holder);
            addDateFieldWatchers(holder.monthInput, holder);
            addDateFieldWatchers(holder.yearInput, holder);
        } else {
            dateInputsByRow[position] = new ArrayList<>();
        }
        setupDateFields(holder, position);
    }

    /**
     * Starts from the adapter-wide editable flag, then applies the field type and the field's own
     * editable flag, each later step able to override the earlier ones.
     */
    private void configureFieldState(int position, FieldViewHolder holder) {
        if (!editable) {
            holder.inputEdit.setCursorVisible(false);
            holder.inputEdit.setFocusable(false);
        } else {
            holder.inputEdit.setCursorVisible(true);
            holder.inputEdit.setFocusable(true);
        }
        if (!AppUtils.isNullOrEmpty(items.get(position).getFieldType())) {
            if (items.get(position).getFieldType().equalsIgnoreCase("date and time") || items.get(position).getFieldType().equalsIgnoreCase("date")) {
                // Date rows are marked non-focusable here so a tap opens the picker instead of the
                // keyboard.
                holder.inputEdit.setCursorVisible(false);
                holder.inputEdit.setFocusable(false);
            }
            if (!items.get(position).getFieldEditable()) {
                holder.inputEdit.setCursorVisible(false);
                holder.inputEdit.setFocusable(false);
                try {
                    if (items.size() > 0) {
                        // A read-only field in the last position always switches to the value
                        // line, whether or not it is visible; a visible read-only field elsewhere
                        // does the same and may wrap; any other case gets the inputs back as a
                        // single line.
                        if (position == items.size() - 1) {
                            holder.inputEdit.setEnabled(false);
                            holder.inputEdit.setVisibility(View.GONE);
                            holder.dateLayout.setVisibility(View.GONE);
                            holder.formatHint.setVisibility(View.GONE);
                            holder.divider.setVisibility(View.GONE);
                            holder.valueText.setVisibility(View.VISIBLE);
                        } else if (!items.get(position).getFieldEditable() && items.get(position).getFieldVisible()) {
                            holder.inputEdit.setVisibility(View.GONE);
                            holder.dateLayout.setVisibility(View.GONE);
                            holder.formatHint.setVisibility(View.GONE);
                            holder.divider.setVisibility(View.GONE);
                            holder.valueText.setVisibility(View.VISIBLE);
                            holder.inputEdit.setEnabled(false);
                            holder.inputEdit.setSingleLine(false);
                        } else {
                            setupDateFields(holder, position);
                            holder.divider.setVisibility(View.INVISIBLE);
                            holder.valueText.setVisibility(View.GONE);
                            holder.inputEdit.setEnabled(true);
                            holder.inputEdit.setSingleLine(true);
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }
        if (!items.get(position).getFieldEditable()) {
            holder.inputEdit.setCursorVisible(false);
            holder.inputEdit.setFocusable(false);
            try {
                if (items.size() > 0) {
                    if (position == items.size() - 1) {
                        holder.inputEdit.setEnabled(false);
                        holder.inputEdit.setVisibility(View.GONE);
                        holder.dateLayout.setVisibility(View.GONE);
                        holder.formatHint.setVisibility(View.GONE);
                        holder.divider.setVisibility(View.GONE);
                        holder.valueText.setVisibility(View.VISIBLE);
                    } else if (!items.get(position).getFieldEditable() && items.get(position).getFieldVisible()) {
                        holder.inputEdit.setVisibility(View.GONE);
                        holder.dateLayout.setVisibility(View.GONE);
                        holder.formatHint.setVisibility(View.GONE);
                        holder.divider.setVisibility(View.GONE);
                        holder.valueText.setVisibility(View.VISIBLE);
                        holder.inputEdit.setEnabled(false);
                        holder.inputEdit.setSingleLine(false);
                    } else {
                        setupDateFields(holder, position);
                        holder.divider.setVisibility(View.INVISIBLE);
                        holder.valueText.setVisibility(View.GONE);
                        holder.inputEdit.setEnabled(true);
                        holder.inputEdit.setSingleLine(true);
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        } else {
            // Editable rows become focusable; number, currency and numeric types get a numeric
            // keyboard, and everything else gets the input type captured at inflation so a
            // recycled holder does not keep a numeric keyboard.
            holder.inputEdit.setCursorVisible(true);
            holder.inputEdit.setFocusable(true);
            if (items.get(position).getFieldType() != null &&
                (items.get(position).getFieldType().equalsIgnoreCase("number") ||
                 items.get(position).getFieldType().equalsIgnoreCase("currency") ||
                 items.get(position).getFieldType().equalsIgnoreCase("numeric"))) {
                holder.inputEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else {
                holder.inputEdit.setInputType(holder.defaultInputType);
            }
        }
    }

    /**
     * Replaces the whole filter array, so any other filter on the input is dropped.
     */
    private void setMaxLength(EditText editText, int max) {
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
    }

    /**
     * Opens a titled picker starting on today's date with this adapter as callback; large and
     * extra-large screens use the dialog's default theme, all other sizes a minimum-width Material
     * light dialog theme.
     */
    private void showDatePicker(String fieldLabel) {
        Calendar calendar = Calendar.getInstance();
        Activity activity = (Activity) context;
        DatePickerDialog dialog;
        int varSize = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (varSize) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                dialog = new TitledDatePickerDialog(context, this, calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                dialog = new TitledDatePickerDialog(context, this, calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                break;
            default:
                dialog = new TitledDatePickerDialog(
                        context,
                        this,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH),
                        android.R.style.Theme_Material_Light_Dialog_MinWidth);
        }
        ((TitledDatePickerDialog) dialog).setTitleText(fieldLabel);
        dialog.show();
    }

    /**
     * Returns the live array; a slot is null for a row that has not been bound.
     */
    public ArrayList<EditText>[] getDateInputGroups() {
        return dateInputsByRow;
    }

    /**
     * Copies the inputs in position order and removes every null slot, so unbound rows are left
     * out and the result can be shorter than the item list.
     */
    public ArrayList<EditText> getEditableFields() {
        ArrayList<EditText> inputFieldList = new ArrayList<>(Arrays.asList(inputFields));
        inputFieldList.removeAll(Collections.singleton(null));
        return inputFieldList;
    }

    /**
     * Returns the live list in bind order, which can include the same view more than once.
     */
    public ArrayList<TextView> getValueViews() {
        return valueViews;
    }

    /**
     * Returns the live position-indexed array; unbound slots are null.
     */
    public TextView[] getErrorViews() {
        return errorViews;
    }

    /**
     * Caches the row's views once per inflated layout; the same holder is reused for different
     * positions.
     */
    static class FieldViewHolder extends RecyclerView.ViewHolder {
        final TextView headerText;
        final EditText inputEdit;
        final View divider;
        final LinearLayout cardLayout;
        final TextView errorText;
        final TextView valueText;
        final TextView formatHint;
        final LinearLayout dateLayout;
        final EditText dayInput;
        final EditText monthInput;
        final EditText yearInput;
        final TextView mandatoryStar;
        final TextView firstSeparator;
        final TextView secondSeparator;
        /**
         * Input type from the inflated layout, restored for non-numeric rows after a recycled
         * holder had a numeric one.
         */
        final int defaultInputType;
        /**
         * Watcher added by the current bind, kept so the next bind can remove it.
         */
        TextWatcher inputWatcher;

        FieldViewHolder(View itemView) {
            super(itemView);
            cardLayout = itemView.findViewById(R.id.card_detail_linear);
            headerText = itemView.findViewById(R.id.edit_text_header);
            errorText = itemView.findViewById(R.id.tv_error_text);
            inputEdit = itemView.findViewById(R.id.edit_text_input);
            defaultInputType = inputEdit.getInputType();
            divider = itemView.findViewById(R.id.view_edit_line);
            valueText = itemView.findViewById(R.id.tv_field_value);
            formatHint = itemView.findViewById(R.id.tv_date_format_hint);
            dateLayout = itemView.findViewById(R.id.layout_date_fields);
            dayInput = itemView.findViewById(R.id.et_dd);
            monthInput = itemView.findViewById(R.id.et_mm);
            yearInput = itemView.findViewById(R.id.et_yyyy);
            mandatoryStar = itemView.findViewById(R.id.text_view_name_mandatory_star);
            firstSeparator = itemView.findViewById(R.id.tv_date_first_separator);
            secondSeparator = itemView.findViewById(R.id.tv_date_second_separator);
        }
    }

    /**
     * Each error goes to the first bound input whose tag equals its field key; the loop stops
     * there, so one error marks one row. Errors whose key matches no bound input are ignored.
     */
    public void showErrors(List<CardResponse.ErrorInfo> errorInfos){
        for(CardResponse.ErrorInfo errorInfo: errorInfos){
            for (int j=0;j<inputFields.length;j++) {
                if(inputFields[j] != null && ((String) inputFields[j].getTag()).equals(errorInfo.getFieldKey())) {
                    errorViews[j].setText(errorInfo.getErrorMessage());
                    errorViews[j].setVisibility(View.VISIBLE);
                    inputFields[j].setBackground(context.getResources().getDrawable(R.drawable.red_error_bottom_line));
                    inputFields[j].setTextColor(context.getResources().getColor(R.color.black_color));
                    break;
                }
            }
        }
    }

    /**
     * Values are read only while rows are being bound; nothing here triggers a rebind.
     */
    public void setPrefilledValues(SparseArray<String> prefilledValues) {
        this.prefilledValues = prefilledValues;
    }

    @Override
    public int getItemCount() {
        // One row per item, including rows that bind hides.
        return items.size();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // DatePicker months are zero-based, so month 0, day 9 of year Y becomes "9-1-Y", which is
        // converted to ISO and then formatted with the field's own format.
        String selectedDate = dayOfMonth + "-" + (month + 1) + "-" + year;
        try {
            // The result goes into the input of the row that opened the picker; a conversion
            // failure is logged and the text is left as it was.
            inputFields[pendingDateIndex].setText(new DateUtils().formatIsoDate(new DateUtils().toIsoFromDayFirst(selectedDate), items.get(pendingDateIndex).getFieldFormat()));
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * These four methods delegate to the matching methods above and return the same live objects.
     */
    public ArrayList<EditText> getInputFields() { return getEditableFields(); }
    public ArrayList<TextView> getLabelViews() { return getValueViews(); }
    public TextView[] getErrorTexts() { return getErrorViews(); }
    public void setErrors(List<CardResponse.ErrorInfo> errorInfos) { showErrors(errorInfos); }
}
