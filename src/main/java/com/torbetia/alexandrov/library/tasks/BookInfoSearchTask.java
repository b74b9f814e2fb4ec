/*
 * Filters an array of books on a background thread by a search string and hands the matches to the
 * listener on the UI thread. Cycle search keeps books whose cycle contains the text. Other types
 * treat the text as comma-separated author names; every type except Author then also adds books
 * whose titles contain every space-separated word. Each book appears once in the result, in the
 * order it was first found.
 */
package com.torbetia.alexandrov.library.tasks;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class BookInfoSearchTask extends AsyncTask<BookInfoArray, Void, BookInfoArray>
{
    public interface IBookInfoSearchListener
    {
        void onBookInfoSearchEnd(BookInfoArray arrResult);
    }

    /**
     * no and Text take the same path, author plus title matching; only Author and Cycle change it.
     */
    public enum SearchType {
        no,
        Text,
        Author,
        Cycle
    }

    private String m_searchText;
    private SearchType m_searchType;
    private IBookInfoSearchListener m_listener;

    public BookInfoSearchTask(String strText, SearchType searchType, @NonNull IBookInfoSearchListener listener)
    {
        m_searchText = strText;
        m_searchType = searchType;
        m_listener = listener;
    }

    @Override
    public void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected BookInfoArray doInBackground(BookInfoArray... params)
    {
        // Only the first argument is searched, and results go into a new array.
        BookInfoArray arrAll = params[0];
        BookInfoArray arrResult = new BookInfoArray();
        if(m_searchType == SearchType.Cycle)
        {
            searchCycle(arrAll, arrResult, m_searchText);
        }
        else
        {
            // For example "ann lee, bo" yields "ann lee" and "bo"; a book matches if any of its
            // authors contains both "ann" and "lee", or contains "bo".
            ArrayList<String> arrAuthors = splitAuthors(m_searchText);
            for(String strAuthor: arrAuthors)
            {
                // With false, co-authors of matched books are not searched from here.
                searchAuthor(arrAll, arrResult, strAuthor, false);
            }
            if(m_searchType != SearchType.Author)
            {
                // Authors and titles
                arrAuthors.clear();
                // Words are stripped of non-word characters (letters of any script, digits and _
                // stay, as Android's \W has it) and lowercased, and a title matches
                // only if it contains every word. A word made only of punctuation becomes empty,
                // and an empty word is contained in every title.
                String strWords[] = m_searchText.split(" ");
                for(int i = 0; i < strWords.length; i++)
                {
                    arrAuthors.add(strWords[i].replaceAll("[^\\p{L}\\p{N}_]", "").toLowerCase());
                }
                for(BookInfo book: arrAll)
                {
                    // Titles are lowercased to compare with the lowercased words: "War!" becomes
                    // "war" and matches the title "Warden".
                    String strTitle = book.title.toLowerCase();
                    boolean bfound = true;
                    for(int i = 0; i < arrAuthors.size(); i++)
                    {
                        if(!strTitle.contains(arrAuthors.get(i)))
                        {
                            bfound = false;
                            break;
                        }
                    }
                    if(bfound)
                    {
                        // Books already added by the author pass are not added again.
                        if(!arrResult.contains(book))
                        {
                            arrResult.add(book);
                        }
                    }
                }
            }
        }

        return arrResult;
    }

    @Override
    protected void onPostExecute(BookInfoArray arrResult)
    {
        super.onPostExecute(arrResult);
        // With a null listener the result is dropped.
        if(m_listener != null)
        {
            m_listener.onBookInfoSearchEnd(arrResult);
        }
    }

    /**
     * Splits on commas, then trims and lowercases each part: "A, b ,C" gives "a", "b", "c". An
     * empty string gives one empty entry, which every author name contains.
     */
    private ArrayList<String> splitAuthors(String strAuthors)
    {
        ArrayList<String> arrAuthors = new ArrayList<String>();
        String strAuths[] = strAuthors.split(",");
        for(String strAuth: strAuths)
        {
            arrAuthors.add(strAuth.trim().toLowerCase());
        }
        return arrAuthors;
    }

    /**
     * A book matches when one of its comma-separated authors contains every space-separated part
     * of strAuthor. Matching compares against lowercased author names, so strAuthor is expected in
     * lowercase. With searchCoAuthors true, the co-authors of each matched book are searched too,
     * one level deep because the recursion passes false.
     */
    private void searchAuthor(BookInfoArray bookInfoArray, BookInfoArray result, String strAuthor, boolean searchCoAuthors)
    {
        // The set keeps a co-author shared by several matched books from being searched more than
        // once.
        HashSet<String> extraAuts = new HashSet<>();
        // Parts may appear in any order or inside longer words: "lee ann" matches an author named
        // "annalee".
        String strAut[] = strAuthor.split(" ");
        for (BookInfo book : bookInfoArray)
        {
            List<String> auts = splitAuthors(book.authors);
            for(String aut: auts)
            {
                boolean bfound = true;
                for (int i = 0; i < strAut.length; i++)
                {
                    if (aut.contains(strAut[i]) == false)
                    {
                        bfound = false;
                        break;
                    }
                }

                if (bfound == true)
                {
                    if (result.contains(book) == false)
                    {
                        result.add(book);
                    }

                    if (searchCoAuthors == true)
                    {
                        // Removing the matched name leaves only the co-authors; the loop over auts
                        // ends with break right after, so the list is not iterated again.
                        auts.remove(aut);
                        extraAuts.addAll(auts);
                    }
                    break;
                }
            }
        }

        Iterator<String> itr = extraAuts.iterator();
        while(itr.hasNext())
        {
            searchAuthor(bookInfoArray, result, itr.next(), false);
        }
    }

    private void searchCycle(BookInfoArray bookInfoArray, BookInfoArray result, String strCycle)
    {
        for(BookInfo book: bookInfoArray)
        {
            boolean bfound = false;
            // Unlike the author and title matching, this is a case-sensitive substring test on the
            // raw search text.
            if (book.cycle.contains(strCycle))
            {
                bfound = true;
            }

            if (bfound == true)
            {
                if (result.contains(book) == false)
                {
                    result.add(book);
                }
            }
        }
    }
}
