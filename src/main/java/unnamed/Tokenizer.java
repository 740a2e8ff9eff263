package unnamed;

/**
 * Splits a string into tokens separated by any of the delimiter characters; runs of delimiters
 * count as one and give no empty tokens. hasMore stays true while a token is left.
 */
public final class Tokenizer {

	public boolean hasMore;
	private String text;
	private String delims;
	private int pos;

	public Tokenizer(String text, String delims) {
		this.text = text;
		this.delims = delims;
		// Leading delimiters are skipped now, so the first token is never empty. Text made only of
		// delimiters starts with hasMore false.
		skipDelims();
	}

	public final String nextToken() {
		int start = pos;
		while (pos < text.length() && delims.indexOf(text.charAt(pos)) < 0) {
			pos++;
		}
		// When hasMore is false this returns "". For " a,,b " with delimiters " ," the tokens are
		// "a" and "b".
		String token = text.substring(start, pos);
		skipDelims();
		return token;
	}

	private void skipDelims() {
		while (pos < text.length() && delims.indexOf(text.charAt(pos)) >= 0) {
			pos++;
		}
		hasMore = pos < text.length();
	}
}
