/*
 * Suggests names close to a requested name that was not found. closest gives each distinct
 * candidate a score, first by case-insensitive edit distance, then by substring containment, then
 * by matching CamelCase tokens, sorts by score and then alphabetically, and keeps up to cap names.
 * capList then joins such a list into one line that counts the names left out. distance and
 * camelTokens are the building blocks, and tokenMatchExtras is closest's last resort.
 */
package com.mivatix.edt.rsv.metadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Чистые (не зависимые от IProject/EDT) эвристики «не найден ↔ возможно, вы
 * имели в виду». Insert/delete/substitute — Левенштейн; camel-case токены
 * для составных имён (ФорматованныйДокумент ↔ ФорматированныйДокумент).
 *
 * <p>Порог `max(2, len/3)`.
 */
public final class NameSimilarity {

	/** Лимит возвращаемых кандидатов. */
	public static final int LIST_CAP = 10;

	/** Минимальная длина токена CamelCase, при которой допускаются сравнение
	 *  подстрокой и опечатка. */
	private static final int MIN_TOKEN_LEN = 3;

	private NameSimilarity() {}

	/** Левенштейн (substitute=1, insert=1, delete=1), case-insensitive. */
	public static int distance(String a, String b) {
		// A null argument counts as an empty string, and both sides are lowercased, so "Кот" and
		// "кит" are at distance 1.
		String x = a == null ? "" : a.toLowerCase();
		String y = b == null ? "" : b.toLowerCase();
		int m = x.length(), n = y.length();
		if (m == 0) return n;
		if (n == 0) return m;
		// Only two rows of the edit matrix are kept: prev is row i-1 and curr is row i, so memory
		// grows with the length of b alone.
		int[] prev = new int[n + 1];
		int[] curr = new int[n + 1];
		for (int j = 0; j <= n; j++) prev[j] = j;
		for (int i = 1; i <= m; i++) {
			curr[0] = i;
			char ci = x.charAt(i - 1);
			for (int j = 1; j <= n; j++) {
				int cost = (ci == y.charAt(j - 1)) ? 0 : 1;
				// The three terms are an insertion (left), a deletion (above) and a substitution
				// or match (diagonal), for example "abc" and "abd" end at 1.
				curr[j] = Math.min(
					Math.min(curr[j - 1] + 1, prev[j] + 1),
					prev[j - 1] + cost);
			}
			// After the swap the row just filled becomes prev, so once the loop ends, prev holds
			// the last row and prev[n] is the answer.
			int[] tmp = prev; prev = curr; curr = tmp;
		}
		return prev[n];
	}

	/**
	 * Несколько кандидатов близких к {@code requested}, упорядоченные по убыванию
	 * близости. Не более {@code cap}. Пустой список — если все {@code available}
	 * слишком далеки или коллекция пуста.
	 *
	 * <p>Критерий принятия (любое из):
	 * <ul>
	 *   <li>Левенштейн ≤ max(2, len/3)</li>
	 *   <li>requested содержится в candidate или наоборот (overlap)</li>
	 *   <li>Все токены requested (CamelCase, не менее двух) находят пару среди
	 *       токенов candidate → дистанция растёт с числом лишних токенов</li>
	 * </ul>
	 */
	public static List<String> closest(Collection<String> available,
	                                     String requested, int cap) {
		List<String> hits = new ArrayList<>();
		// A null or empty request, or a null collection, gives an empty list without scanning
		// anything.
		if (requested == null || requested.isEmpty() || available == null) return hits;
		String req = requested.toLowerCase();
		// The threshold grows with length: a 10-character request allows 10/3 = 3 edits, while
		// anything of 8 characters or fewer still allows 2.
		int maxDistance = Math.max(2, req.length() / 3);

		// The tokens are taken from the original, not the lowercased, request, because camelTokens
		// splits on uppercase letters and would see "req" as one token.
		List<String> reqTokens = camelTokens(requested);

		// Сначала собираем (name, score) пары без дублей, затем сортируем по score.
		List<String[]> scored = new ArrayList<>();
		// Null, empty and exactly repeated names are skipped, but names that differ only in case
		// are both kept.
		Set<String> seen = new LinkedHashSet<>();
		for (String c : available) {
			if (c == null || c.isEmpty() || !seen.add(c)) continue;
			String candLower = c.toLowerCase();
			int d = distance(req, candLower);
			int score;
			// The score tiers, with maxDistance 3: a case-insensitive exact match scores 0,
			// distance 1 to 3 scores that distance, containment scores 4, and a token match scores
			// 5 plus the number of unmatched candidate tokens; a candidate that meets none of
			// these is dropped.
			if (d == 0) score = 0;
			else if (d <= maxDistance) score = d;
			else if (candLower.contains(req) || req.contains(candLower)) score = maxDistance + 1;
			else {
				// For example "ОтчетПродаж" against "ОтчетПоПродажам": the distance is 4 > 3 and
				// neither string contains the other, but "отчет" matches exactly and "продаж" is
				// inside "продажам", leaving "по" as one extra token, so the score is 3 + 2 + 1 =
				// 6.
				int extra = tokenMatchExtras(reqTokens, camelTokens(c));
				if (extra < 0) continue;  // никакого overlap'а — не counts
				// Токенное совпадение ставится после Левенштейна и overlap'а;
				// каждый лишний токен ухудшает score.
				score = maxDistance + 2 + extra;
			}
			// The score is stored as text next to the name and parsed back to an int in the
			// comparator.
			scored.add(new String[]{ c, String.valueOf(score) });
		}
		scored.sort((a, b) -> {
			// Equal scores are ordered by name, ignoring case, so the output is stable for a given
			// set of candidates.
			int cmp = Integer.compare(Integer.parseInt(a[1]), Integer.parseInt(b[1]));
			return cmp != 0 ? cmp : a[0].compareToIgnoreCase(b[0]);
		});
		for (String[] e : scored) {
			hits.add(e[0]);
			if (hits.size() >= cap) break;
		}
		return hits;
	}

	/**
	 * Для каждого токена запроса ищем соответствие в candidate-токенах: точное,
	 * а при длине обоих не менее {@code MIN_TOKEN_LEN} — ещё подстрока (с обеих
	 * сторон) или Левенштейн ≤ 1. Возвращаем количество candidate-токенов, не
	 * привязанных ни к одному запросу (extra) — чем их больше, тем дальше кандидат.
	 *
	 * <p>Возвращает {@code -1}, если в запросе меньше двух токенов, у кандидата
	 * нет токенов или хоть один запросный токен не нашёл пары.
	 */
	private static int tokenMatchExtras(List<String> reqTokens, List<String> candTokens) {
		// With fewer than two request tokens this path never matches, so a single-word request
		// relies only on distance and containment.
		if (reqTokens.size() < 2 || candTokens.isEmpty()) return -1;

		Set<Integer> matchedCand = new HashSet<>();
		for (String rt : reqTokens) {
			boolean found = false;
			for (int i = 0; i < candTokens.size(); i++) {
				// Each candidate token can pair with at most one request token; pairing is greedy,
				// and the first free token that fits wins.
				if (matchedCand.contains(i)) continue;
				String ct = candTokens.get(i);
				// Tokens shorter than three characters must be equal; containment and one-edit
				// typos apply only when both tokens are at least that long.
				boolean significant = Math.min(rt.length(), ct.length()) >= MIN_TOKEN_LEN;
				if (ct.equals(rt)
					|| (significant && (ct.contains(rt) || rt.contains(ct)))
					|| (significant && distance(rt, ct) <= 1)) {
					matchedCand.add(i);
					found = true;
					break;
				}
			}
			if (!found) return -1;  // хоть один req-token без пары → нет match
		}
		// Counts the candidate tokens left unpaired; 0 means every candidate token was used.
		return candTokens.size() - matchedCand.size();
	}

	/** Сборка читаемого списка кандидатов с лимитом +«ещё N». */
	public static String capList(List<String> hits, int cap, String currentRus) {
		// Returns an empty string when there is nothing to list, so callers can test the result
		// with isEmpty.
		if (hits == null || hits.isEmpty()) return "";
		StringBuilder sb = new StringBuilder();
		int show = Math.min(cap, hits.size());
		for (int i = 0; i < show; i++) {
			if (i > 0) sb.append(", ");
			sb.append(hits.get(i));
		}
		// With 12 hits and cap 10, the first 10 are joined by ", ", followed by " (ещё 2)", or by
		// " (ещё 2 — " plus currentRus and ")" when currentRus is not empty.
		int rest = hits.size() - show;
		if (rest > 0) {
			sb.append(" (ещё ").append(rest);
			if (currentRus != null && !currentRus.isEmpty()) {
				sb.append(" — ").append(currentRus);
			}
			sb.append(")");
		}
		return sb.toString();
	}

	/** Разбивка CamelCase-имени на нижнерегистровые токены.
	 *  «ФорматированныйДокумент» → [форматированный, документ]. */
	private static List<String> camelTokens(String name) {
		List<String> tokens = new ArrayList<>();
		if (name == null || name.isEmpty()) return tokens;
		StringBuilder cur = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// A new token starts at every uppercase letter except the first, so runs of capitals
			// split letter by letter: "HTTPService" gives [h, t, t, p, service].
			if (Character.isUpperCase(c) && cur.length() > 0) {
				tokens.add(cur.toString().toLowerCase());
				cur.setLength(0);
			}
			// `_`/`.` отбрасываются
			if (c != '_' && c != '.') cur.append(c);
		}
		if (cur.length() > 0) tokens.add(cur.toString().toLowerCase());
		return tokens;
	}
}
