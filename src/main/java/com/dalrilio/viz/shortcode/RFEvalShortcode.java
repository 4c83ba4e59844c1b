/*
 * Evaluates arithmetic with a recursive-descent parser whose methods share the expression and a
 * cursor held in fields. parseSum handles + and -, parseProduct handles * and /, and parseFactor
 * handles signs, parentheses and numbers, so operator precedence follows call depth. evaluate
 * resets the cursor, parses one sum and requires that only blanks remain. Because the state lives
 * in fields, each evaluation depends on running alone on its instance.
 */
package com.dalrilio.viz.shortcode;

import java.math.BigDecimal;
import java.util.Map;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.exceptions.RFShortcodeException;

/**
 * [eval expr="..."]: + - * / and parentheses over numbers. A whole result is written without a
 * fraction ("7"), any other as a plain decimal ("3.5").
 */
public class RFEvalShortcode extends RFShortcode {
    private String mExpr;
    private int mPos;

    @Override
    public String evaluate(Map<String, String> attributes, RFObject caller, RFSandbox sandbox) throws RFShortcodeException {
        mExpr = getRequired(attributes, "expr", "eval");
        mPos = 0;
        double result = parseSum();
        skipBlanks();
        if (mPos < mExpr.length()) {
            throw error();
        }
        if (Double.isNaN(result) || Double.isInfinite(result)) {
            throw new RFShortcodeException("eval: no finite result for " + mExpr);
        }
        // BigDecimal.valueOf(7.0) is "7.0", and stripping the zeros gives "7". toPlainString
        // avoids exponent notation, so 1e10 prints as "10000000000", and "10/4" gives "2.5".
        return BigDecimal.valueOf(result).stripTrailingZeros().toPlainString();
    }

    private double parseSum() throws RFShortcodeException {
        double value = parseProduct();
        while (true) {
            char op = peek();
            if (op != '+' && op != '-') {
                return value;
            }
            mPos++;
            double right = parseProduct();
            // Looping rather than recursing keeps the operators left-associative, so "8-3-2" is
            // (8-3)-2 = 3.
            value = (op == '+') ? value + right : value - right;
        }
    }

    private double parseProduct() throws RFShortcodeException {
        double value = parseFactor();
        while (true) {
            char op = peek();
            if (op != '*' && op != '/') {
                return value;
            }
            mPos++;
            double right = parseFactor();
            // Division by zero is not caught here. It yields infinity or NaN, which evaluate
            // rejects once parsing ends.
            value = (op == '*') ? value * right : value / right;
        }
    }

    private double parseFactor() throws RFShortcodeException {
        char ch = peek();
        // A unary sign recurses into another factor, so "--2" gives 2 and "-(1+2)" gives -3. It
        // binds tighter than *, so "-2*3" is (-2)*3.
        if (ch == '-' || ch == '+') {
            mPos++;
            double value = parseFactor();
            return (ch == '-') ? -value : value;
        }
        if (ch == '(') {
            mPos++;
            double value = parseSum();
            if (peek() != ')') {
                throw error();
            }
            mPos++;
            return value;
        }
        int start = mPos;
        // Digits and dots are taken greedily without checking their shape. An empty run (at ')' or
        // the end) or "1.2.3" fails in parseDouble and is reported with the cursor position.
        while (mPos < mExpr.length() && (Character.isDigit(mExpr.charAt(mPos)) || mExpr.charAt(mPos) == '.')) {
            mPos++;
        }
        try {
            return Double.parseDouble(mExpr.substring(start, mPos));
        } catch (NumberFormatException e) {
            throw error();
        }
    }

    /** The next non-blank character, or 0 at the end. */
    private char peek() {
        skipBlanks();
        // Returning 0 at the end lets callers compare against operators without a bounds check,
        // since 0 matches none of them.
        return (mPos < mExpr.length()) ? mExpr.charAt(mPos) : 0;
    }

    private void skipBlanks() {
        while (mPos < mExpr.length() && Character.isWhitespace(mExpr.charAt(mPos))) {
            mPos++;
        }
    }

    private RFShortcodeException error() {
        return new RFShortcodeException("eval: cannot evaluate " + mExpr + " at " + mPos);
    }
}
