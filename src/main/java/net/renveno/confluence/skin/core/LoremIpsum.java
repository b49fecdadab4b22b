package net.renveno.confluence.skin.core;

/**
 * Placeholder text taken in turn from the classic lorem ipsum word list.
 */
public class LoremIpsum {

    private static final String[] WORDS = ("lorem ipsum dolor sit amet consectetur adipiscing elit sed do eiusmod"
            + " tempor incididunt ut labore et dolore magna aliqua ut enim ad minim veniam quis nostrud"
            + " exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat duis aute irure dolor in"
            + " reprehenderit in voluptate velit esse cillum dolore eu fugiat nulla pariatur excepteur sint"
            + " occaecat cupidatat non proident sunt in culpa qui officia deserunt mollit anim id est laborum")
            .split(" ");

    private static final int SENTENCE_WORDS = 10;
    private static final int PARAGRAPH_SENTENCES = 5;

    /**
     * The first count words as one sentence, e.g. getWords(3) gives "Lorem ipsum dolor.". A count
     * below 1 gives "".
     */
    public String getWords(int count) {
        return sentence(0, count);
    }

    /**
     * Count paragraphs ("&lt;p&gt;...&lt;/p&gt;") of five sentences each; every sentence and
     * paragraph goes on where the previous one stopped in the word list.
     */
    public String getParagraphs(int count) {
        StringBuilder text = new StringBuilder();
        int start = 0;
        for (int p = 0; p < count; p++) {
            text.append("<p>");
            for (int s = 0; s < PARAGRAPH_SENTENCES; s++) {
                if (s > 0) {
                    text.append(' ');
                }
                text.append(sentence(start, SENTENCE_WORDS));
                start += SENTENCE_WORDS;
            }
            text.append("</p>");
        }
        return text.toString();
    }

    private String sentence(int start, int count) {
        if (count < 1) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++) {
            String word = WORDS[(start + i) % WORDS.length];
            if (i == 0) {
                text.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            } else {
                text.append(' ').append(word);
            }
        }
        return text.append('.').toString();
    }
}
