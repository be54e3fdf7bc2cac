package uk.co.dralaza.mobile.ui;

import uk.co.dralaza.mobile.collections.Vector;

/**
 * Static helpers for placeholder substitution and for wrapping text into lines that fit a pixel
 * width.
 */
public final class TextHelper {

    private TextHelper() {
    }

    public static String formatMessage(String msg, String arg) {
        // The single argument becomes index 0, so only "{0}" is replaced.
        return formatMessage(msg, new String[]{arg});
    }

    /**
     * Replaces each "{n}" with args[n]. Braces holding anything other than an index inside args
     * stay as literal text, e.g. "{0} of {x}" with ["3"] gives "3 of {x}". msg must not be null.
     */
    public static String formatMessage(String msg, String[] args) {
        StringBuffer formatted = new StringBuffer();
        int pos = 0;
        int last = msg.length();

        while (pos < last) {
            int startArg = msg.indexOf('{', pos);

            if (startArg >= 0) {
                // Copy all the text so far.
                formatted.append(msg, pos, startArg);

                // Parse the argument.
                int endArg = msg.indexOf('}', startArg);

                if (endArg >= 0) {
                    String argStr = msg.substring(startArg + 1, endArg);

                    int argNo = -1;

                    try {
                        argNo = Integer.parseInt(argStr);
                    } catch (NumberFormatException e) {
                        // Ignore exception.
                    }

                    if ((argNo >= 0) && (argNo < args.length)) {
                        formatted.append(args[argNo]);
                        pos = endArg + 1;
                    } else {
                        // Invalid reference. Copy braces as text and carry on.
                        formatted.append('{');
                        // Resume just after the '{' so the rest of the text, including any later
                        // '{', is scanned again.
                        pos = startArg + 1;
                    }
                } else {
                    // No other braces to find. Copy the braces and remainder of text as is and
                    // kill the loop.
                    formatted.append(msg, startArg, last);
                    pos = last;
                }
            } else {
                // No more braces to parse. Copy remainder of text as is and kill the loop.
                formatted.append(msg, pos, last);
                pos = last;
            }
        }

        return formatted.toString();
    }
	private static final String ELLIPSIS = "...";
    private static final char BREAK_PERMITTED_HERE = (char) 0x82;
    private static final char ZERO_WIDTH_SPACE = (char) 0x200B;
    private static final char NON_BREAKING_SPACE = (char) 0xA0;
    private static final char SOFT_HYPHEN = (char) 0xAD;
    /**
     * Characters a line may break at; they are trimmed from line ends. NON_BREAKING_SPACE is not
     * listed, so a line never breaks there.
     */
    private static final String BREAKS = new String(new char[]{' ', BREAK_PERMITTED_HERE, SOFT_HYPHEN, ZERO_WIDTH_SPACE});
	private static final char HYPHEN = '-';
    /**
     * Wraps as split(text, width, metrics) does, then keeps only as many lines as fit in height,
     * ending the last kept line with "..." when lines were dropped.
     */
    public static String[] split(String text, int width, int height, FontMetrics metrics) {
		String[] lines;

        lines = split(text, width, metrics);

		// Calculate the number of lines that we have to fill up.
        int linesRequired = lines.length;
        int lineHeight = metrics.getLineHeight();

        // For example, 5 lines of height 12 in a height of 40: 60 and 48 are too tall, so 3 lines
        // (36) are kept.
        while ((linesRequired * lineHeight) > height) {
			linesRequired--;
        }

		// Limit based on whether or not we have ellipsis.
        if (linesRequired < lines.length) {
			if (linesRequired > 0) {
        		// Apply the ellipsis.
				int len;
				char[] chars;

                int ellipsisWidth = metrics.getStringWidth(ELLIPSIS);

				int line = linesRequired - 1;
                chars = lines[line].toCharArray();

                // Drop characters from the end until the line plus "..." fits in width.
                for (len = chars.length; len > 0 && metrics.getCharsWidth(chars, 0, len) + ellipsisWidth > width;) {
					len--;
                }

                lines[line] = new String(chars, 0, len) + ELLIPSIS;
			}

			// Reduce the size of the array that we pass back.
            String[] newLines = new String[linesRequired];

			System.arraycopy(lines, 0, newLines, 0, linesRequired);

            lines = newLines;
		}

		return lines;
	}
	/**
	 * Wraps text into lines no wider than width. Break preference: the last space, then a
	 * break-permitted or zero-width space, then a soft hyphen that still fits with "-", then the
	 * soft hyphen before it, else a hard cut before the character that overflowed. A '\n' always
	 * ends a line, so "a\n\nb" gives "a", "", "b". Null or empty text gives an empty array.
	 */
	public static String[] split(String text, int width, FontMetrics metrics) {
		char[] chars;
        int lineStart;
        int breakAt;
        int breakAtBeforeBreakPermittedHere;
        int breakAtBeforeSoftHyphen;
        int breakAtBeforeAlreadyChecked;
        Vector lines = new Vector();

        if (text == null) {
            return new String[0];
        }

		chars = text.toCharArray();
        lineStart = 0;
        int lastNonSpace = -1;
        breakAt = -1;
        breakAtBeforeBreakPermittedHere = -1;
        breakAtBeforeSoftHyphen = -1;
        breakAtBeforeAlreadyChecked = -1;

		for (int pos = 0; pos < chars.length; pos++) {
			// Remember the last character that is not a break.
            char ch = chars[pos];

			if (BREAKS.indexOf(ch) < 0) {
                lastNonSpace = pos;
			}
			// Width is measured only up to the last non-break character, so trailing spaces never
			// force a wrap.
			int wid = metrics.getCharsWidth(chars, lineStart, lastNonSpace + 1);

			if (ch == '\n' || wid > width) {
				// Too long. Put as much on this line as we can.
                if (ch == '\n') {
                    breakAt = lastNonSpace;
                } else if (breakAt <= lineStart) {
                    // No space break lies inside this line (breakAt is at or before lineStart), so
                    // fall back to the break markers.
                    if (breakAtBeforeBreakPermittedHere > lineStart) {
                        breakAt = breakAtBeforeBreakPermittedHere;
                    } else {
                        // Apply hyphens if we have to.
                        if (breakAtBeforeSoftHyphen > lineStart && (metrics.getCharsWidth(chars, lineStart, breakAtBeforeSoftHyphen) + metrics.getCharWidth(HYPHEN)) <= width) {
							// We can apply to this SOFT_HYPHEN.
							chars[breakAtBeforeSoftHyphen] = HYPHEN;
							// The soft hyphen has just become a visible '-' in this local copy, so
							// the line ends with it; text itself is unchanged.
							breakAt = breakAtBeforeSoftHyphen;
						} else if (breakAtBeforeAlreadyChecked > lineStart && (metrics.getCharsWidth(chars, lineStart, breakAtBeforeAlreadyChecked) + metrics.getCharWidth(HYPHEN)) <= width) {
							// We can apply to this SOFT_HYPHEN.
							chars[breakAtBeforeAlreadyChecked] = HYPHEN;
							breakAt = breakAtBeforeAlreadyChecked;
						} else {
							breakAt = lastNonSpace - 1;

							// Keep at least one character per line so every pass moves forward,
							// even when one character is wider than width.
							if (breakAt < lineStart) {
								breakAt = lineStart;
							}
						}
                    }
				}

				// Strip trailing spaces and line feeds.
				for (; breakAt >= lineStart; breakAt--) {
                    char test = chars[breakAt];

					if (test != '\n' && BREAKS.indexOf(test) < 0) {
						break;
                    }
				}
				// This may be empty when the line held only break characters or a bare '\n'.
				String line = toString(chars, lineStart, breakAt - lineStart + 1);

				lines.addElement(line);

 				// Strip leading spaces.
				for (breakAt++; breakAt < chars.length && BREAKS.indexOf(chars[breakAt]) >= 0; breakAt++)
                {
                }

                // Swallow \n 
                if (breakAt < chars.length && chars[breakAt] == '\n') {
                    // Only one '\n' is consumed here, so each further '\n' produces an empty line.
                    breakAt++;
                }
                lineStart = breakAt;
                // Every candidate is reset to lineStart - 1, which the "> lineStart" checks treat
                // as none.
                lastNonSpace = lineStart - 1;
                breakAt = lastNonSpace;
                breakAtBeforeBreakPermittedHere = breakAt;
                breakAtBeforeSoftHyphen = breakAtBeforeBreakPermittedHere;
                breakAtBeforeAlreadyChecked = breakAtBeforeSoftHyphen;
                // Resume at the start of the new line (the loop increments pos).
                pos = lineStart - 1;
            } else if (ch == ' ') {
                // Space we can break after.
                breakAt = pos;
            } else if (ch == BREAK_PERMITTED_HERE) {
                // Space we can break after.
                breakAtBeforeBreakPermittedHere = pos;
            } else if (ch == SOFT_HYPHEN) {
                // Keep the previous soft hyphen as a fallback.
                breakAtBeforeAlreadyChecked = breakAtBeforeSoftHyphen;
                breakAtBeforeSoftHyphen = pos;
            } else if (ch == ZERO_WIDTH_SPACE) {
                // Space we can break after.
                breakAtBeforeBreakPermittedHere = pos;
            } else {
				// Regular character.
				lastNonSpace = pos;
			}
		}

		//to copy the last line that might begins with white spaces and than split
        // begins with white space.

		if (lineStart < chars.length) {
			int last = chars.length - 1;

            // Strip trailing spaces.
			for (; last >= lineStart; last--) {
                if (BREAKS.indexOf(chars[last]) < 0) {
					break;
                }
			}
            String line = toString(chars, lineStart, last - lineStart + 1);

			lines.addElement(line);
		}
        // Flatten the lines to an array.
        int numLines = lines.size();
        String[] all = new String[numLines];

        for (int loop = 0; loop < numLines; loop++) {
            all[loop] = (String) lines.elementAt(loop);
        }

        return all;
	}
    /**
     * Copies len chars from start, dropping the invisible break markers and showing
     * NON_BREAKING_SPACE as a plain space.
     */
    private static String toString(char[] chars, int start, int len) {
        char[] newChars = new char[len];
        int newLen = 0;

        for (int loop = 0; loop < len; loop++) {
            char ch = chars[start + loop];

            switch(ch) {
                case BREAK_PERMITTED_HERE:
                case SOFT_HYPHEN:
                case ZERO_WIDTH_SPACE:
                    // Ignore.
                    break;

                case NON_BREAKING_SPACE:
                    newChars[newLen++] = ' ';

                    break;

                default:
                    newChars[newLen++] = ch;
                    break;
            }
        }

        return new String(newChars, 0, newLen);
    }

}
