package thunderheadeng.gui;

import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.swing.JFormattedTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;

/**
 * Stand-in for the maker's thunderheadeng library (not available): a text field for a typed value, read and
 * written through a {@link Format} (made by {@link ValueFields}). {@link #getValue()} reads the current text.
 * Empty text means null: valid if nulls are allowed or the value was set to null (e.g. mixed values).
 */
public class ValueField<T> extends JFormattedTextField implements Validateable {
    private static final long serialVersionUID = 1L;

    /** Converts between text and values and checks values; texts may be aliases of values. */
    public abstract static class Format<T> {
        private final Map<String, T> d_aliases = new LinkedHashMap<>();

        /** @param text non-empty text */
        protected abstract T parse(String text) throws ParseException;

        /** @param value not null */
        protected abstract String format(T value);

        /** @return why the value is not allowed, or null */
        protected String check(T value) {
            return null;
        }

        /** Lets the texts stand for {@code value}; the first is shown for it. */
        public void alias(T value, String... texts) {
            for (String t : texts)
                d_aliases.put(t.toUpperCase(), value);
        }

        String toText(T value) {
            for (Map.Entry<String, T> e : d_aliases.entrySet())
                if (Objects.equals(e.getValue(), value))
                    return e.getKey();
            return value == null ? "" : format(value);
        }

        T toValue(String text) throws ParseException {
            text = text.trim();
            if (d_aliases.containsKey(text.toUpperCase()))
                return d_aliases.get(text.toUpperCase());
            return text.isEmpty() ? null : parse(text);
        }

        static double parseNum(String text) throws ParseException {
            try {
                return Double.parseDouble(text.trim());
            } catch (NumberFormatException e) {
                throw new ParseException("\"" + text.trim() + "\" is not a number.", 0);
            }
        }
    }

    private final Format<T> d_format;
    private final DefaultFormatter d_formatter;
    private boolean d_nullAllowed;
    private boolean d_nullSet;

    public ValueField(Format<T> format) {
        d_format = format;
        d_formatter = new DefaultFormatter() {
            private static final long serialVersionUID = 1L;

            @Override
            public Object stringToValue(String text) throws ParseException {
                T v = d_format.toValue(text);
                String err = v == null ? (d_nullAllowed ? null : "Please enter a value.") : d_format.check(v);
                if (err != null)
                    throw new ParseException(err, 0);
                return v;
            }

            @SuppressWarnings("unchecked")
            @Override
            public String valueToString(Object value) {
                return d_format.toText((T) value);
            }
        };
        d_formatter.setOverwriteMode(false);
        setFormatterFactory(new DefaultFormatterFactory(d_formatter));
        setColumns(8);
        getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                guiPanel.changed(ValueField.this);
            }

            public void removeUpdate(DocumentEvent e) {
                guiPanel.changed(ValueField.this);
            }

            public void changedUpdate(DocumentEvent e) {
            }
        });
    }

    Format<T> getFormat() {
        return d_format;
    }

    /** @return the value of the current text, or the last committed value if the text is invalid */
    @SuppressWarnings("unchecked")
    @Override
    public T getValue() {
        try {
            return (T) d_formatter.stringToValue(getText());
        } catch (ParseException e) {
            return (T) super.getValue();
        }
    }

    public boolean isEmpty() {
        return getText().trim().isEmpty();
    }

    /** Shows {@code value}: the formatter alone would show the value of the old text again (see getValue). */
    @SuppressWarnings("unchecked")
    @Override
    public void setValue(Object value) {
        d_nullSet = value == null;
        super.setValue(value);
        setText(d_format.toText((T) value));
    }

    public void setNullAllowed(boolean allowed) {
        d_nullAllowed = allowed;
    }

    /** Commit the value (and tell the value listeners) on every valid edit, not only on Enter or focus loss. */
    public void setCommitOnValidEdit(boolean commit) {
        d_formatter.setCommitsOnValidEdit(commit);
    }

    /** Listens to committed value changes (property "value"). */
    public void addValueChangeListener(PropertyChangeListener l) {
        addPropertyChangeListener("value", l);
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        if (isEmpty() && super.getValue() == null && d_nullSet)
            return true;
        try {
            d_formatter.stringToValue(getText());
            return true;
        } catch (ParseException e) {
            if (showWarn)
                guiDialog.showInvalidEntryMessage(this, e.getMessage());
            if (allowModify) {
                requestFocusInWindow();
                selectAll();
            }
            return false;
        }
    }
}
