package com.brivivik.whs.util.db.query;

import com.brivivik.whs.app.MoxiSharedPreferences;

public class QueryHelper {
	
	/**
	 * Builds an order by expression that ignores articles (e.g. "The").
	 * @param columnName the column to sort.
	 * @return SQL order by expression.
	 */
	static public String stripArticles(String columnName)
	{
		// get the articles and store in an array.
		String[] articles = MoxiSharedPreferences.getInstance().getString("query_articles", "").split(",");
		
		StringBuilder command = new StringBuilder();
		{
			// Each comma-separated article in the preference becomes one WHEN branch.
			if (articles != null && articles.length > 0 && articles[0].length() > 0)
			{
				command.append("(CASE");
				for(String article : articles)
				{
					// For "The" this gives LIKE 'The %' THEN substr(col, 5). SQLite substr is
					// 1-based, so 3 + 2 skips the article and its space.
					command.append(" WHEN ").append(columnName).append(" LIKE '").append(article.replace("'", "''")).append(" %'")
						.append(" THEN substr(").append(columnName).append(", ").append(article.length() + 2).append(")");
				}
				command.append(" ELSE CAST(").append(columnName).append(" AS TEXT)").append(" END) ");
			}
			else
			{
				command.append("CAST(").append(columnName).append(" AS TEXT)");
			}
			
			// Both branches end with the locale collation.
			command.append(" COLLATE ").append("LOCALE_COLLATOR");
		}
		
		return command.toString();
	}
}
