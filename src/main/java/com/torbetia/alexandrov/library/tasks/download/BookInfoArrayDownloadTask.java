/*
 * Builds book or fanfic records from an OPDS catalog and supplies them to the
 * DbObjectArrayDownloadTask hooks. m_fanfics chooses the catalog name, the flags and the id
 * prefix. loadFromOPDS loads the root catalog at the given URL and descends into the first
 * subcatalog whose URL contains "catalog". There it picks the child named after the content kind,
 * loads it fully, and collects each book leaf through loadOPDSBookInfos and createBookInfo.
 * Records live in BookInfoDbHelper, and books that are downloaded or read are never deleted.
 */
package com.torbetia.alexandrov.library.tasks.download;

import android.content.Context;
import android.util.Log;

import com.torbetia.alexandrov.library.LibraryDefines;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.events.BookInfoEvent;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.services.DataService;
import com.torbetia.alexandrov.library.utils.BookUtils;
import com.torbetia.alexandrov.opds.OPDSCustomNetworkLink;
import com.torbetia.alexandrov.opds.action.CatalogLoadAction;
import com.torbetia.alexandrov.opds.item.OPDSBookItem;
import com.torbetia.alexandrov.opds.item.OPDSCatalogItem;
import com.torbetia.alexandrov.opds.network.NetworkManager;
import com.torbetia.alexandrov.opds.network.context.ServiceNetworkContext;
import com.torbetia.alexandrov.opds.network.urlInfo.RelatedUrlInfo;
import com.torbetia.alexandrov.opds.network.urlInfo.UrlInfo;
import com.torbetia.alexandrov.opds.network.urlInfo.UrlInfoCollection;
import com.torbetia.alexandrov.opds.network.urlInfo.UrlInfoWithDate;
import com.torbetia.alexandrov.opds.tree.CatalogTree;
import com.torbetia.alexandrov.opds.tree.NetworkBookTree;
import com.torbetia.alexandrov.opds.tree.NetworkTreeFactory;
import com.torbetia.alexandrov.opds.tree.Tree;
import com.torbetia.alexandrov.opds.utils.MimeType;

public abstract class BookInfoArrayDownloadTask extends DbObjectArrayDownloadTask<BookInfo, BookInfoArray> {
	/**
	 * True for fanfics and false for books; it selects the catalog name, the log suffix, the flags
	 * and the id prefix.
	 */
	protected boolean m_fanfics;
	protected BookInfoDbHelper m_bookInfoDbHelper;

	public BookInfoArrayDownloadTask(DataService i_service, DataTaskData i_data, boolean i_fanfics) {
		super(i_service, i_data);
		m_fanfics = i_fanfics;
		m_bookInfoDbHelper = new BookInfoDbHelper();
	}

	@Override
	public String getLog() {
		return super.getLog() + (m_fanfics ? " fanfics" : " books");
	}

	@Override
	protected ContentType getContentType() {
		return ContentType.BookInfo;
	}

	@Override
	protected Event createEvent(BookInfoArray i_array) {
		final boolean hasNewBooks = BookUtils.checkNewBooks(i_array, m_fanfics);
		return new BookInfoEvent(m_data, hasNewBooks);

	}

	/**
	 * A book may be deleted only when it is neither downloaded nor marked read.
	 */
	@Override
	protected boolean isObjectDeletable(BookInfo i_object) {
		return !BookUtils.isBookDownloaded(i_object) && !i_object.isRead();
	}

	@Override
	protected void deleteObject(BookInfo i_object) {
		m_bookInfoDbHelper.delete(i_object);
	}

	@Override
	protected void saveObject(BookInfo i_object) {
		m_bookInfoDbHelper.set(i_object);
	}

	/**
	 * Returns null when the link cannot be built, when the catalog URL is not Atom XML, or when no
	 * book is found anywhere in the tree.
	 */
	protected BookInfoArray loadFromOPDS(String i_url, String i_username, String i_password) {
		final Context context = m_service.getApplicationContext();

		final NetworkManager networkManager = NetworkManager.getInstance();
		// The credentials creator is installed only once per NetworkManager, so the password
		// and user name captured by the first call keep being used afterwards.
		if (networkManager.getCredentialsCreator() == null) {
			networkManager.setCredentialsCreator(new NetworkManager.CredentialsCreator() {
				@Override
				protected void fillUsernamePassword(String i_host, String i_realm, String i_scheme, String i_defaultUsername) {
					myUsername = i_username != null ? i_username : i_defaultUsername;
					myPassword = i_password;
				}
			});
		}

		BookInfoArray array = null;
		OPDSCustomNetworkLink link = null;
		// A failure while creating or reloading the link is only printed. If the link object was
		// already built, loading continues with it.
		try {
			UrlInfoCollection<UrlInfoWithDate> urlInfoCollection = new UrlInfoCollection<UrlInfoWithDate>();
			urlInfoCollection.addInfo(new UrlInfoWithDate(UrlInfo.Type.Catalog, i_url, MimeType.APP_ATOM_XML));
			link = new OPDSCustomNetworkLink(-1, null, null, null, urlInfoCollection);
			link.reloadInfo(new ServiceNetworkContext(m_service), false, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (link != null) {
			final UrlInfo info = link.getUrlInfo(UrlInfo.Type.Catalog);
			final OPDSCatalogItem item = MimeType.APP_ATOM_XML.weakEquals(info.Mime)
					? new OPDSCatalogItem(link, new RelatedUrlInfo(info, link.getTitle())) : null;
			if (item != null) {
				CatalogTree tree = (CatalogTree) NetworkTreeFactory.createNetworkTree(new CatalogTree(context, link, item), item);
				final CatalogLoadAction action = new CatalogLoadAction(context, new ServiceNetworkContext(m_service));
				action.run(tree, 0);
				for (Tree cat : tree.subtrees()) {
					if (cat instanceof CatalogTree) {
						CatalogTree catCat = (CatalogTree) cat;
						// Only the first subcatalog whose URL contains "catalog" is explored. Its
						// loaded children are searched for one whose trimmed name equals
						// getOPDSCatalogName(); if none matches, tree still points at the root,
						// and the root is loaded and scanned instead.
						if (catCat.Item.getUrl(UrlInfo.Type.Catalog).contains("catalog")) {
							action.run(catCat, 0);
							for (Tree subCat : catCat.subtrees()) {
								if (subCat instanceof CatalogTree && getOPDSCatalogName().equals(subCat.getName().trim())) {
									tree = (CatalogTree) subCat;
									break;
								}
							}
							action.run(tree, -1);
							return loadOPDSBookInfos(array, tree);
						}
					}
				}
				// Reached when no subcatalog URL contains "catalog"; the root itself is then
				// loaded fully and scanned.
				action.run(tree, -1);
				return loadOPDSBookInfos(array, tree);

			}
		}
		return array;
	}

	protected String getOPDSCatalogName() {
		return m_fanfics ? "fanfics" : "books";
	}

	/**
	 * Walks the tree depth first: book leaves are converted, and every other node is descended
	 * into. The output array is created only when the first book appears, so a tree without books
	 * returns i_output unchanged, which is null on the first call. A book that fails to convert is
	 * printed and skipped.
	 */
	private BookInfoArray loadOPDSBookInfos(BookInfoArray i_output, Tree i_parent) {
		BookInfoArray returnArray = i_output;
		for (Tree subTree : i_parent.subtrees()) {
			if (subTree instanceof NetworkBookTree) {
				final NetworkBookTree bookTree = (NetworkBookTree) subTree;
				if (returnArray == null)
					returnArray = new BookInfoArray();
				try {
					BookInfo bookInfo = createBookInfo(bookTree);
					if (bookInfo != null)
						returnArray.add(bookInfo);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else
				returnArray = loadOPDSBookInfos(returnArray, subTree);
		}
		return returnArray;
	}

	protected BookInfo createBookInfo(NetworkBookTree i_bookTree) throws Exception {
		final OPDSBookItem item = (OPDSBookItem) i_bookTree.Book;

		BookInfo bookInfo = new BookInfo();
		bookInfo.title = item.Title.toString();
		if (item.SeriesTitle != null)
			bookInfo.cycle = item.SeriesTitle;
		// The series position from the feed is rounded here; a number found in the summary below
		// overrides it.
		bookInfo.cycleNumber = Math.round(item.IndexInSeries);

		bookInfo.urlText = item.getUrl(UrlInfo.Type.BookFullOrDemo);
		int index = bookInfo.urlText.indexOf("/download/");
		if (index > 0) {
			String host = bookInfo.urlText.substring(0, index);
			index += 10;
			int last = bookInfo.urlText.indexOf("/", index);
			if (last < 0)
				last = bookInfo.urlText.length();
			bookInfo.urlCover = host + "/cover/" + bookInfo.urlText.substring(index, last) + "/";
		}

		String bookId = item.Id;
		// Only ids starting with "b:" give a numeric index. If the remainder is not a number, the
		// error is printed and index keeps its value.
		if (bookId.startsWith("b:")) {
			bookId = bookId.substring(2);
			try {
				bookInfo.index = Integer.parseInt(bookId);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		// Each summary line shaped as "key: value" may fill a field. Lines with no colon, or with
		// more than one, are ignored. The last line becomes the description even when it was also
		// parsed as a property.
		final String[] props = item.getSummary().toString().split("\n");
		if (props.length > 0) {
			for (String prop : props) {
				String[] propParts = prop.split(":");
				if (propParts.length == 2) {
					switch (propParts[0].trim()) {
						// This key is matched but its value is not used.
						case "Файл":
							break;
						case "No in Series":
						case "Serial Number":
							try {
								bookInfo.cycleNumber = Long.parseLong(propParts[1].trim());
							} catch (NumberFormatException e) {
							}
							break;
						case "Серий":
							bookInfo.cycle = propParts[1].trim();
							break;
						case "Book name":
							bookInfo.title = propParts[1].trim();
							break;
						case "Авторов":
							bookInfo.authors = propParts[1].trim();
							break;
					}
				}
			}
			bookInfo.description = props[props.length - 1].trim();
		}
		bookInfo.flags = m_fanfics ? BookInfo.Flags.Fanfic.toInt() : BookInfo.Flags.none.toInt();
		// The id is the fanfic or book prefix followed by the index, so for fanfic index 42 it is
		// the fanfic prefix plus "42".
		bookInfo.id = (m_fanfics ? LibraryDefines.BOOK_INFO_ID_PREFIX_FANFIC : LibraryDefines.BOOK_INFO_ID_PREFIX_BOOK) + Integer.toString(bookInfo.index);
		Log.d("DownloadTask", "BookInfo created: " + bookInfo.title + " | " + bookInfo.urlText);
		return bookInfo;
	}
}
