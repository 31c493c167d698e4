/*
 * Stores and reads back the app's local data in one SQLite database opened through SQLiteHelper.
 * The data covers products, companies, company plumbers, prizes, invitations, news items
 * ("whatsHot") and read markers for news. Writes turn a domain object or a JSONObject into
 * ContentValues and insert or update one table. Reads go through cursor-returning query methods
 * that fill in default column lists and sort orders, and list methods map each row back to an
 * object through CoreMethods field getters. Every operation uses the shared database field, so
 * open() has to run first; only addPrize opens the database itself when needed.
 */
package com.quavivia.mobile.rehau.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.CoreMethods;
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.datatypes.Company;
import com.quavivia.mobile.rehau.datatypes.CompanyPlumber;
import com.quavivia.mobile.rehau.datatypes.Invite;
import com.quavivia.mobile.rehau.datatypes.Prize;
import com.quavivia.mobile.rehau.datatypes.WhatsHot;
import com.quavivia.mobile.rehau.detail.Product;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ProductDatasource {

	// Database fields
	private SQLiteDatabase database = null;
	/**
	 * Created once in the constructor and kept for the object's lifetime; open() and close() both
	 * go through it, so it owns the connection that the database field points to.
	 */
	private SQLiteHelper dbHelper;
	private String LOG = "ProductDatasource";

	/**
	 * Only builds the helper; no database is opened or created until open() is called, so any
	 * query or write made before open() works on a null database field.
	 */
	public ProductDatasource(Context context) {
		sLog.w(LOG, "ProductDatasource");
		dbHelper = new SQLiteHelper(context);

	}

	/**
	 * Fetches a writable database only when none is open yet, so calling open() twice reuses the
	 * same connection. An error from the helper while opening is passed on to the caller.
	 */
	public void open() throws SQLException {
		sLog.w(LOG, "open()");
		if (isOpen() == false) {
			database = dbHelper.getWritableDatabase();
		}
	}

	/**
	 * Closes through the helper, which closes the database it handed out. The database field keeps
	 * the closed instance, so isOpen() then reports false and a later open() fetches a fresh one.
	 */
	public void close() {
		sLog.w(LOG, "close()");
		dbHelper.close();
	}

	/**
	 * Catching the exception turns the null dereference before the first open() into a plain
	 * false, so callers can test the state without opening first.
	 */
	public boolean isOpen() {
		boolean returnValue = false;
		try {
			returnValue = database.isOpen();
		} catch (Exception e) {
			returnValue = false;
		}
		return returnValue;
	}

	/**
	 * Empties prizes, company plumbers, companies, products, news items and news read markers, in
	 * that order, then runs VACUUM so the freed pages are returned to the file. The invitation
	 * table is not touched here; deleteAllInvites clears it separately.
	 */
	public void clearAllDatabaseTables() {
		deleteAllPrizes();
		deleteAllCompanyPlumbers();
		deleteAllCompanies();
		deleteAllProducts();
		deleteWhatsHot();
		deleteWhatsHotRead();
		vacuum();
		sLog.w(LOG, "DB cleared");
	}

	// -------------------------------------------products
	public long addProduct(Product product) {
		// Copies all fourteen product fields into columns of the same names. Nothing checks for an
		// existing row with the same id first, so duplicates are left to the table's own
		// constraints.
		ContentValues values = new ContentValues();
		values.put("entryType", product.getEntryType());
		values.put("id", product.getId());
		values.put("name", product.getName());
		values.put("address", product.getAddress());
		values.put("newArrival", product.getNewArrival());
		values.put("validDate", product.getValidDate());
		values.put("description", product.getDescription());
		values.put("image", product.getImage());
		values.put("offerDescription",
				product.getOfferDescription());
		values.put("categoryId", product.getCategoryId());
		values.put("categoryType", product.getCategoryType());
		values.put("categoryColor", product.getCategoryColor());
		values.put("latitude", product.getLatitude());
		values.put("longitude", product.getLongitude());

		// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, and that
		// value is passed straight back to the caller.
		long insertId = database.insert("products", null,
				values);
		return insertId;
	}

	/**
	 * Every overload in this chain passes null for what it leaves out, and the four-argument
	 * version replaces the nulls with the default columns and sort order.
	 */
	public Cursor getProductsCursor() {
		return getProductsCursor(null);
	}

	public Cursor getProductsCursor(String[] allColumns) {
		return getProductsCursor(allColumns, null, null, null);
	}

	public Cursor getProductsCursor(String[] allColumns, String whereClause,
			String[] whereArgs) {

		return getProductsCursor(allColumns, whereClause, whereArgs, null);
	}

	public Cursor getProductsCursor(String[] allColumns, String whereClause,
			String[] whereArgs, String orderBy) {
		// The default column list matches the columns that addProduct writes and that getProducts
		// reads back.
		if (allColumns == null) {
			String[] genColumns = { "entryType",
					"id", "name",
					"address", "newArrival",
					"validDate", "description",
					"image", "offerDescription",
					"categoryId", "categoryType",
					"categoryColor", "latitude",
					"longitude", };
			allColumns = genColumns;
		}
		if (orderBy == null) {
			// Rows come back sorted by id, and rows with the same id come back by validDate.
			orderBy = "id, validDate";
		}

		Cursor cursor = null;
		try {

			// The first argument asks for DISTINCT, so two rows that are equal in every selected
			// column come back as one. If the query throws, the error is only logged and the
			// method returns null.
			cursor = database.query(true, "products",
					allColumns, whereClause, whereArgs, null, null, orderBy,
					null);
		} catch (Exception e) {
			sLog.w(LOG, "cursor error:" + e.toString());

		}

		return cursor;
	}

	/**
	 * With a null whereClause the whole table is read and whereArgs is ignored. Otherwise the
	 * clause and its arguments are passed through, with the default columns and order.
	 */
	public List<Product> getProducts(String whereClause, String[] whereArgs) {
		List<Product> products = new ArrayList<Product>();
		String[] fields = new String[] { "Offers" };
		Cursor cursor;

		if (whereClause == null) {
			cursor = getProductsCursor();
		} else {
			cursor = getProductsCursor(null, whereClause, whereArgs, null);
		}// else
		// On an empty cursor moveToFirst leaves the position after the last row, so the loop body
		// never runs and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Product pr = new Product();
			pr.setEntryType(CoreMethods.getField(cursor, "entryType"));
			// id and categoryId are read as ints. Every other product field, including latitude
			// and longitude, is read as a string.
			pr.setId(CoreMethods.getFieldInt(cursor, "id"));
			pr.setName(CoreMethods.getField(cursor, "name"));
			pr.setAddress(CoreMethods.getField(cursor, "address"));
			pr.setNewArrival(CoreMethods.getField(cursor, "newArrival"));
			pr.setValidDate(CoreMethods.getField(cursor, "validDate"));
			pr.setDescription(CoreMethods.getField(cursor, "description"));
			pr.setImage(CoreMethods.getField(cursor, "image"));
			pr.setOfferDescription(CoreMethods.getField(cursor,
					"offerDescription"));
			pr.setCategoryId(CoreMethods.getFieldInt(cursor, "categoryId"));
			pr.setCategoryType(CoreMethods.getField(cursor, "categoryType"));
			pr.setCategoryColor(CoreMethods.getField(cursor,
					"categoryColor"));
			pr.setLatitude(CoreMethods.getField(cursor, "latitude"));
			pr.setLongitude(CoreMethods.getField(cursor, "longitude"));
			products.add(pr);
			cursor.moveToNext();
		}// while

		sLog.w(LOG, "products all made");
		return products;
	}

	/**
	 * Removes every product row in one statement. The table itself stays in place.
	 */
	public void deleteAllProducts() {
		database.execSQL("DELETE FROM products");
	}

	// --------------------------------------------Company
	public long addCompany(JSONObject company) {
		// Each column is filled from a JSON key defined in Constants, through CoreMethods. No
		// lookup by companyId is made first, so calling this for a company that is already stored
		// adds a second row unless the table rejects it.
		ContentValues values = new ContentValues();
		values.put("companyId",
				Integer.valueOf(CoreMethods.getJSONint(company, Constants.dataJSONCompanyID)));
		values.put("name",
				CoreMethods.getJSONstring(company, Constants.dataJSONName));
		values.put("status",
				CoreMethods.getJSONstring(company, Constants.dataJSONAssociationStatus));
		values.put("memberType",
				CoreMethods.getJSONstring(company, Constants.dataJSONAssociationType));
		values.put("principalFirstName",
				CoreMethods.getJSONstring(company, Constants.dataJSONPrincipalFirstName));
		values.put("principalLastName",
				CoreMethods.getJSONstring(company, Constants.dataJSONPrincipalLastName));
		values.put("principalMobile",
				CoreMethods.getJSONstring(company, Constants.dataJSONPrincipalMobile));
		long insertId = database.insert("company", null,
				values);
		sLog.w("addCompany", "insertid " + insertId);
		return insertId;
	}

	/**
	 * Updates the stored company whose companyId matches the JSON id. companyId itself is not in
	 * the values, so the key never changes. The result is the count of affected rows, not a row
	 * id. For example, it returns 0 when no row has that id, and nothing is inserted in that case.
	 */
	public long updateCompany(JSONObject company) {
		ContentValues values = new ContentValues();
		Integer companyID = CoreMethods.getJSONint(company, Constants.dataJSONCompanyID);

		values.put("name",
				CoreMethods.getJSONstring(company, Constants.dataJSONName));
		values.put("status",
				CoreMethods.getJSONstring(company, Constants.dataJSONAssociationStatus));
		values.put("memberType",
				CoreMethods.getJSONstring(company, Constants.dataJSONAssociationType));
		values.put("principalFirstName",
				CoreMethods.getJSONstring(company, Constants.dataJSONPrincipalFirstName));
		values.put("principalLastName",
				CoreMethods.getJSONstring(company, Constants.dataJSONPrincipalLastName));
		values.put("principalMobile",
				CoreMethods.getJSONstring(company, Constants.dataJSONPrincipalMobile));

		// The id is bound through the placeholder as its decimal string, for example 57 becomes
		// "57".
		String[] whereArgs = new String[] { companyID.toString() };
		long insertId = database.update("company", values,
				"companyId=?", whereArgs);
		sLog.w("updateCompany", "insertid " + insertId);
		return insertId;
	}

	/**
	 * Insert-or-update per company, keyed by companyId. For each entry the table is queried by id;
	 * with no match a full row is inserted, otherwise the other six columns are overwritten. For
	 * example, with companies 5 and 7 where only 5 is stored, 5 is updated and 7 is inserted. An
	 * empty list does nothing.
	 */
	public void addCompany(List<Company> companies) {

		if (companies.size() > 0) {
			for (int i = 0; i < companies.size(); i++) {
				Company company = companies.get(i);
				Integer companyID = company.getCompanyID();
				// Each company id must be non-null, because getSavedCompanies(Integer) calls
				// toString on it.
				Cursor cursor = getSavedCompanies(companyID);
				sLog.w("Company", "add Company= " + company.toString()
						+ " companies.getCount()= " + cursor.getCount());

				if (cursor.getCount() == 0) {
					ContentValues values = new ContentValues();
					values.put("companyId",
							Integer.valueOf(company.getCompanyID()));
					values.put("name", company.getCompanyName());
					values.put("memberType",
							company.getMemberType());
					values.put("status", company.getStatus());
					values.put("principalFirstName",
							company.getPrincipalFirstName());
					values.put("principalLastName",
							company.getPrincipalLastName());
					values.put("principalMobile",
							company.getPrincipalMobile());
					database.insert("company", null, values);

				}// if
				else {
					// companyId is left out of the update values because it is the key the WHERE
					// clause matches on.
					ContentValues values = new ContentValues();
					values.put("name", company.getCompanyName());
					values.put("memberType",
							company.getMemberType());
					values.put("status", company.getStatus());
					values.put("principalFirstName",
							company.getPrincipalFirstName());
					values.put("principalLastName",
							company.getPrincipalLastName());
					values.put("principalMobile",
							company.getPrincipalMobile());

					String[] whereArgs = new String[] { companyID.toString() };

					database.update("company", values,
							"companyId=?", whereArgs);

				}// else
			}// for
		}// if

	}

	/**
	 * Reads every company with the default columns and the default sort.
	 */
	public Cursor getSavedCompanies() {
		return getSavedCompanies(null, null, null, null);
	}

	/**
	 * Returns only the rows whose status column equals the given string exactly, bound as one
	 * argument.
	 */
	public Cursor getSavedCompaniesByStatus(String status) {
		String[] whereArgs = new String[] { status };
		return getSavedCompanies(null, "status=?",
				whereArgs, null);
	}

	/**
	 * companyID must not be null, since it is turned into the bound string with toString().
	 */
	public Cursor getSavedCompanies(Integer companyID) {
		String[] whereArgs = new String[] { companyID.toString() };
		return getSavedCompanies(null, "companyId=?",
				whereArgs, null);
	}

	/**
	 * The central company query; the three convenience versions above all end here. Null columns
	 * select the seven company fields, and a null sort uses the default below. A failed query is
	 * logged and yields null.
	 */
	public Cursor getSavedCompanies(String[] allColumns, String whereClause,
			String[] whereArgs, String sortBy) {

		if (allColumns == null) {
			String[] genColumns = { "companyId",
					"name", "memberType",
					"status", "principalFirstName",
					"principalLastName", "principalMobile" };
			allColumns = genColumns;
		}

		if (sortBy == null) {
			// memberType is compared without case and in descending order, and ties go by name in
			// ascending order. For example, "B" sorts before "a" under NOCASE DESC, while a plain
			// binary DESC would put "a" (0x61) before "B" (0x42).
			sortBy = "memberType COLLATE NOCASE DESC, name";
		}

		Cursor cursor = null;
		try {

			cursor = database.query(true, "company",
					allColumns, whereClause, whereArgs, null, null, sortBy,
					null);
		} catch (Exception e) {
			sLog.w(LOG, "cursor error:" + e.toString());

		}

		return cursor;
	}

	/**
	 * Changes only the status column of the row with this companyId. companyID must be non-null.
	 */
	public void updateCompanyStatus(Integer companyID, String status) {
		String[] whereArgs = new String[] { companyID.toString() };
		ContentValues values = new ContentValues();
		values.put("status", status);

		database.update("company", values,
				"companyId=?", whereArgs);
	}

	/**
	 * Get Company By Status
	 * 
	 * @param status
	 * @return List of Company by Status
	 */
	public List<Company> getCompanyByStatus(String status) {

		// Filters with the exact status match from getSavedCompaniesByStatus and maps the rows
		// with getCompany(Cursor).
		Cursor cursor = getSavedCompaniesByStatus(status);

		return getCompany(cursor);
	}

	/**
	 * Get saved company
	 * 
	 * @return List of Company
	 */
	public List<Company> getCompany() {

		// Reads every saved company in the default order of memberType, then name.
		Cursor cursor = getSavedCompanies();

		return getCompany(cursor);
	}

	/**
	 * Get Company from cursor
	 * 
	 * @param cursor
	 * @return List of Company
	 */
	public List<Company> getCompany(Cursor cursor) {
		// Maps each row to a Company in cursor order and leaves the cursor open; closing it is up
		// to the caller. A cursor with zero rows gives an empty list.
		List<Company> companyList = new ArrayList<Company>();

		sLog.w("Company", "companyCursor= " + cursor.getCount());

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				// companyId is read as an int. The other six fields are read as strings.
				Integer id = CoreMethods.getFieldInt(cursor, "companyId");
				Company company = new Company();
				company.setCompanyID(id);
				company.setCompanyName(CoreMethods.getField(cursor, "name"));
				company.setStatus(CoreMethods.getField(cursor, "status"));
				company.setMemberType(CoreMethods.getField(cursor,
						"memberType"));
				company.setPrincipalFirstName(CoreMethods.getField(cursor,
						"principalFirstName"));
				company.setPrincipalLastName(CoreMethods.getField(cursor,
						"principalLastName"));
				company.setPrincipalMobile(CoreMethods.getField(cursor,
						"principalMobile"));
				companyList.add(company);
				cursor.moveToNext();
			}// while
		}// if

		sLog.w("Company", "companyList= " + companyList.size());

		return companyList;
	}

	/**
	 * Deletes every company row. Company plumbers are kept in their own table and are not
	 * affected.
	 */
	public void deleteAllCompanies() {
		database.execSQL("DELETE FROM company");

	}

	// ---------------------------------------------------- Saved Company
	// Plumber functions
	public void addCompanyPlumber(CompanyPlumber plumber) {
		// A plumber id of 0 is treated as having no id, and the call does nothing. Otherwise the
		// plumber is inserted or updated, keyed by memberId, in the same lookup-then-write pattern
		// as the company list version.
		if (plumber.getPlumberID() != 0) {

			Integer plumberID = plumber.getPlumberID();
			Cursor cursor = getSavedCompanyPlumbersCursor(plumberID);
			if (cursor.getCount() == 0) {
				ContentValues values = new ContentValues();
				values.put("memberId",
						plumber.getPlumberID());
				values.put("firstName",
						plumber.getFirstName());
				values.put("lastName",
						plumber.getLastName());
				values.put("mobile",
						plumber.getMobile());
				values.put("relationship",
						plumber.getRelationship());
				values.put("memberType",
						plumber.getType());
				values.put("memberStatus",
						plumber.getStatus());

				database.insert("companyPlumbers", null,
						values);

			}// if
			else {

				// memberId is omitted from the update because it is the key the WHERE clause
				// matches on.
				ContentValues values = new ContentValues();
				values.put("firstName",
						plumber.getFirstName());
				values.put("lastName",
						plumber.getLastName());
				values.put("mobile",
						plumber.getMobile());
				values.put("relationship",
						plumber.getRelationship());
				values.put("memberType",
						plumber.getType());
				values.put("memberStatus",
						plumber.getStatus());

				String[] whereArgs = new String[] { plumberID.toString() };
				database.update("companyPlumbers",
						values, "memberId=?", whereArgs);
			}// else
		}// if
	}// addCompanyPlumber

	/**
	 * Reads all plumbers with the default columns and sorted by last name, then first name.
	 */
	public Cursor getSavedCompanyPlumbersCursor() {
		return getSavedCompanyPlumbersCursor(null, null, null, null);
	}

	/**
	 * plumberID must not be null, because it is turned into the bound argument with toString().
	 */
	public Cursor getSavedCompanyPlumbersCursor(Integer plumberID) {
		String[] whereArgs = new String[] { plumberID.toString() };
		String whereClause = "memberId=?";
		return getSavedCompanyPlumbersCursor(null, whereClause, whereArgs, null);
	}

	public Cursor getSavedCompanyPlumbersCursor(String[] allColumns,
			String whereClause, String[] whereArgs, String orderBy) {
		if (allColumns == null) {
			String[] genColumns = { "id",
					"memberId", "firstName",
					"lastName", "mobile",
					"relationship", "memberType",
					"memberStatus"

			};
			allColumns = genColumns;
		}
		if (orderBy == null) {
			// The default order sorts by last name and breaks ties by first name.
			orderBy = "lastName, firstName";
		}

		Cursor cursor = null;
		try {

			// DISTINCT query. As with the other cursor methods, an exception is logged and null is
			// returned.
			cursor = database.query(true, "companyPlumbers",
					allColumns, whereClause, whereArgs, null, null, orderBy,
					null);
		} catch (Exception e) {
			sLog.w(LOG, "error=" + e.toString());
		}

		return cursor;
	}

	/**
	 * Reads every saved plumber into a CompanyPlumber, mapping memberStatus to status and
	 * memberType to type, and closes the cursor when done. The selected id column is not copied
	 * into the objects.
	 */
	public List<CompanyPlumber> getCompanyPlumbers() {
		List<CompanyPlumber> companyPlumberList = new ArrayList<CompanyPlumber>();
		Cursor cursor = getSavedCompanyPlumbersCursor();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			CompanyPlumber pr = new CompanyPlumber();
			pr.setPlumberID(CoreMethods.getFieldInt(cursor, "memberId"));
			pr.setFirstName(CoreMethods.getField(cursor, "firstName"));
			pr.setLastName(CoreMethods.getField(cursor, "lastName"));
			pr.setStatus(CoreMethods.getField(cursor, "memberStatus"));
			pr.setRelationship(CoreMethods.getField(cursor, "relationship"));
			pr.setMobile(CoreMethods.getField(cursor, "mobile"));
			pr.setType(CoreMethods.getField(cursor, "memberType"));

			companyPlumberList.add(pr);
			cursor.moveToNext();
		}// while

		cursor.close();
		sLog.w(LOG, "saved products all made");
		return companyPlumberList;
	}

	/**
	 * The given status string is written into the relationship column of the matching plumber;
	 * memberStatus is not changed by this method.
	 */
	public void updateCompanyPlumberStatus(Integer plumberID, String status) {
		String[] whereArgs = new String[] { plumberID.toString() };
		ContentValues values = new ContentValues();
		values.put("relationship", status);
		database.update("companyPlumbers", values,
				"memberId=?", whereArgs);
	}

	public void deleteAllCompanyPlumbers() {
		database.execSQL("DELETE FROM companyPlumbers");
	}

	// --------------------------------------------Prizes--------------------------------------------------------
	public long addPrize(Prize prize) {

		// Only the id column is needed for the existence check below, and the prize id is bound as
		// a decimal string.
		String[] fields = new String[] { "id" };
		String[] args = new String[] { "" + prize.getId() };

		// Unlike the other methods, this one opens the database itself when the field is null or
		// the connection has been closed.
		if ((database == null) || (database.isOpen() == false)) {
			open();
		}
		// The row count of this lookup decides below whether the prize is inserted or updated.
		Cursor checkID = database.query(true, "prizes", fields,
				"id=?", args, null, null, null, null);

		sLog.w("addPrize", "checkID= " + checkID.getCount());

		// Builds the full column set once; both the insert and the update use it. The description
		// and purchaseRegistrationDescription columns get the same getter value, and so do
		// registrationId and purchaseRegistrationId.
		ContentValues values = new ContentValues();
		long returnValue = 0;

		values.put("id", Integer.valueOf(prize.getId()));
		values.put("companyId", prize.getCompanyId());
		values.put("companyName", prize.getCompanyName());
		values.put("registrationId",
				prize.getPurchaseRegistrationId());
		values.put("scratchCardId", Integer.valueOf(prize.getScratchCardId()));
		values.put("mobileNumber", prize.getMobileNumber());
		values.put("scratchCardStatus", Integer.valueOf(prize.getScratchCardStatus()));
		values.put("qrcode", prize.getQrcode());
		values.put("description",
				prize.getPurchaseRegistrationDescription());
		values.put("registrationDate",
				prize.getPurchaseRegistrationDate());
		values.put("prizeName", prize.getPrizeName());
		values.put("prizeDescription",
				prize.getPrizeDescription());
		values.put("image", prize.getImageUrl());
		values.put("mobileImage", prize.getMobileImageUrl());
		values.put("type", prize.getItemDefinitionType());
		values.put("latitude", Double.valueOf(prize.getLatitude()));
		values.put("longitude", Double.valueOf(prize.getLongitude()));
		values.put("claimInstructions",
				prize.getClaimInstructions());
		values.put("partnerLinkURL", prize.getPartnerLinkURL());
		values.put("redemptionCode", prize.getRedemptionCode());
		values.put("termsAndConditions",
				prize.getTermsAndConditions());
		values.put("orderId", Integer.valueOf(prize.getOrderId()));
		values.put("shippingChannel",
				prize.getShippingChannel());
		values.put("prizeExpiryDate", prize.getPrizeExpiryDate());
		values.put("memberId", Integer.valueOf(prize.getMemberId()));
		values.put("purchaseRegistrationDescription",
				prize.getPurchaseRegistrationDescription());
		values.put("purchaseRegistrationId",
				prize.getPurchaseRegistrationId());
		values.put("purchaseRegistrationStatus",
				prize.getPurchaseRegistrationStatus());
		values.put("scratchCardExpiryDate",
				prize.getScratchCardExpiryDate());
		values.put("redeemByDate", prize.getRedeemByDate());

		// With no stored row for this id, the prize is inserted and the new row id (or -1) is
		// returned. Otherwise every column is overwritten and the affected row count is returned.
		// For example, an update that matches one row returns 1, the same value an insert could
		// return as a row id.
		if (checkID.getCount() == 0) {
			returnValue = database.insert("prizes", null,
					values);
			sLog.i("InsertId", "insert id : " + returnValue
					+ "prize.getQrcode() :" + prize.getQrcode());
		}// if
		else {

			String[] whereArgs = new String[] { "" + prize.getId() };
			returnValue = database.update("prizes", values,
					"id=?", whereArgs);
			sLog.i("updateId",
					"update id : " + returnValue + "update id :prize.getQrcode() :"
							+ prize.getQrcode());
		}// else

		return returnValue;
	}

	/**
	 * Returns every prize except those with status 99999.
	 */
	public List<Prize> getPrizeList() {
		return getPrizeList(null);
	}

	public List<Prize> getPrizeList(Integer status) {
		List<Prize> prizes = new ArrayList<Prize>();
		Cursor cursor;

		// prizes with status 99999 are always left out
		if (status == null) {
			String whereClause = "scratchCardStatus<>?";
			String[] whereArgs = new String[] { "99999", };
			cursor = getPrizes(null, whereClause, whereArgs);
		} else {
			// With a status given, the second condition only matters when that status is 99999
			// itself. getPrizeList(99999) builds "scratchCardStatus=99999 AND
			// scratchCardStatus<>99999", which matches no row and yields an empty list.
			String whereClause = "scratchCardStatus=? AND scratchCardStatus<>?";
			String[] whereArgs = new String[] { "" + status, "99999" };
			cursor = getPrizes(null, whereClause, whereArgs);
		}
		sLog.w(LOG, "getAllPrizes " + cursor.getCount());
		if (cursor.getCount() > 0) {
			// Rows are mapped in registrationDate order, the default sort of getPrizes, and the
			// cursor is closed after the loop.
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				sLog.w(LOG,
						"SQLiteHelper.pr_member_id)"
								+ CoreMethods.getFieldInt(cursor,
										"memberId"));
				Prize prize = new Prize();
				// companyId is read back as a string, even though addPrize stores whatever type
				// getCompanyId returns.
				prize.setCompanyId(CoreMethods.getField(cursor, "companyId"));
				prize.setCompanyName(CoreMethods.getField(cursor,
						"companyName"));
				prize.setId(CoreMethods.getFieldInt(cursor, "id"));
				prize.setImageUrl(CoreMethods.getField(cursor, "image"));
				prize.setMobileImageUrl(CoreMethods.getField(cursor,
						"mobileImage"));
				prize.setItemDefinitionType(CoreMethods.getField(cursor,
						"type"));
				prize.setMemberId(CoreMethods.getFieldInt(cursor, "memberId"));
				prize.setMobileNumber(CoreMethods.getField(cursor,
						"mobileNumber"));
				prize.setPrizeDescription(CoreMethods.getField(cursor,
						"prizeDescription"));
				prize.setPrizeExpiryDate(CoreMethods.getField(cursor,
						"prizeExpiryDate"));
				prize.setPrizeName(CoreMethods.getField(cursor, "prizeName"));
				prize.setPurchaseRegistrationDate(CoreMethods.getField(cursor,
						"registrationDate"));
				prize.setPurchaseRegistrationDescription(CoreMethods.getField(cursor,
						"purchaseRegistrationDescription"));
				prize.setPurchaseRegistrationId(CoreMethods.getField(cursor,
						"purchaseRegistrationId"));
				prize.setPurchaseRegistrationStatus(CoreMethods.getField(cursor,
						"purchaseRegistrationStatus"));
				prize.setQrcode(CoreMethods.getField(cursor, "qrcode"));
				prize.setScratchCardExpiryDate(CoreMethods.getField(cursor,
						"scratchCardExpiryDate"));
				prize.setOrderId(CoreMethods.getFieldInt(cursor, "orderId"));
				prize.setScratchCardStatus(CoreMethods.getFieldInt(cursor,
						"scratchCardStatus"));
				prize.setShippingChannel(CoreMethods.getField(cursor,
						"shippingChannel"));
				prize.setScratchCardId(CoreMethods.getFieldInt(cursor,
						"scratchCardId"));
				prize.setRedemptionCode(CoreMethods.getField(cursor,
						"redemptionCode"));
				prize.setRedeemByDate(CoreMethods.getField(cursor,
						"redeemByDate"));
				prize.setTermsAndConditions(CoreMethods.getField(cursor,
						"termsAndConditions"));
				prize.setPartnerLinkURL(CoreMethods.getField(cursor,
						"partnerLinkURL"));
				// Latitude and longitude are read as doubles here, while products read theirs as
				// strings.
				prize.setLongitude(CoreMethods.getFieldDouble(cursor,
						"longitude"));
				prize.setLatitude(CoreMethods.getFieldDouble(cursor,
						"latitude"));
				prize.setClaimInstructions(CoreMethods.getField(cursor,
						"claimInstructions"));
				sLog.w(LOG, "prize.toString()" + prize.toString());
				prizes.add(prize);
				cursor.moveToNext();
			}// while
		}// if

		cursor.close();
		return prizes;
	}

	/**
	 * The overloads each fill the missing arguments with null, which the four-argument version
	 * turns into its defaults.
	 */
	public Cursor getPrizes() {
		return getPrizes(null);
	}

	public Cursor getPrizes(String[] allColumns) {
		return getPrizes(allColumns, null, null);
	}

	public Cursor getPrizes(String[] allColumns, String whereClause,
			String[] whereArgs) {
		return getPrizes(allColumns, whereClause, whereArgs, null);
	}

	public Cursor getPrizes(String[] allColumns, String whereClause,
			String[] whereArgs, String orderBy) {
		// The default column list is used when the caller passes no columns. It includes every
		// column that getPrizeList reads by name.
		if (allColumns == null) {
			String[] genColumns = { "id",
					"companyId", "companyName",
					"memberId", "firstName",
					"lastName",
					"registrationId",
					"scratchCardId",
					"mobileNumber", "email",
					"scratchCardStatus", "qrcode",
					"description",
					"registrationDate",
					"prizeName",
					"prizeDescription", "image",
					"mobileImage", "type",
					"latitude", "longitude",
					"claimInstructions",
					"partnerLinkURL",
					"shippingChannel",
					"prizeExpiryDate",
					"scratchCardExpiryDate",
					"purchaseRegistrationDescription",
					"purchaseRegistrationId",
					"purchaseRegistrationStatus",
					"termsAndConditions",
					"redemptionCode",
					"redeemByDate", "orderId" };
			allColumns = genColumns;
		}

		if (orderBy == null) {
			// The default sort is by registrationDate, in the database's own ascending order for
			// that column.
			orderBy = "registrationDate";
		}

		Cursor cursor = null;
		try {

			cursor = database.query(true, "prizes", allColumns,
					whereClause, whereArgs, null, null, orderBy, null);
		} catch (Exception e) {
			sLog.w(LOG, "error=" + e.toString());
		}

		return cursor;
	}

	/**
	 * Updates only scratchCardStatus. For example, setPrizeState(42, 99999) leaves prize 42 stored
	 * but excludes it from every getPrizeList result.
	 */
	public void setPrizeState(int prizeId, int state) {
		String[] whereArgs = new String[] { "" + prizeId };
		ContentValues values = new ContentValues();
		values.put("scratchCardStatus", Integer.valueOf(state));
		database.update("prizes", values,
				"id=?", whereArgs);
	}// setPrizeState

	/**
	 * Counts the prizes with exactly this status by running a DISTINCT query over a fixed column
	 * list and returning the cursor's row count. Rows that are equal in all of those columns count
	 * once.
	 */
	public int getPrizeCount(int status) {
		String[] whereArgs = new String[] { "" + status };
		ContentValues values = new ContentValues();
		values.put("scratchCardStatus", Integer.valueOf(status));
		String whereClause = "scratchCardStatus=?";
		String[] allColumns = { "id",
				"companyId", "companyName",
				"firstName", "lastName",
				"registrationId",
				"scratchCardId", "mobileNumber",
				"email", "scratchCardStatus",
				"qrcode", "description",
				"registrationDate", "prizeName",
				"prizeDescription", "image",
				"mobileImage", "type",
				"latitude", "longitude",
				"claimInstructions",
				"partnerLinkURL",
				"shippingChannel", "prizeExpiryDate",
				"scratchCardExpiryDate" };
		Cursor cursor = null;
		try {

			cursor = database.query(true, "prizes", allColumns,
					whereClause, whereArgs, null, null,
					"registrationDate", null);
		} catch (Exception e) {
			sLog.w(LOG, "error=" + e.toString());
		}

		// The cursor is left open after its row count is taken.
		return cursor.getCount();
	}

	/**
	 * Removes every stored prize. Other tables are left as they are.
	 */
	public void deleteAllPrizes() {
		database.execSQL("DELETE FROM prizes");

	}

	// -----------------------------------------invites----------------------------------------------------------------

	public long addInvite(JSONObject invite) {

		// Copies the sender ("InviteFrom") fields and the invited member's ("InviteTo") fields
		// from the JSON, with the ids read as ints. No duplicate check is done; checkInvite is the
		// lookup for that, and getInvites drops duplicates when reading.
		ContentValues values = new ContentValues();

		values.put("InviteFromMemberId",
				Integer.valueOf(CoreMethods.getJSONint(invite, Constants.dataJSONInviteFromMemberID)));
		values.put("InviteFromFirstName",
				CoreMethods.getJSONstring(invite, Constants.dataJSONInviteFromFirstName));

		values.put("InviteFromLastName",
				CoreMethods.getJSONstring(invite, Constants.dataJSONInviteFromLastName));

		values.put("InviteFromEmail",
				CoreMethods.getJSONstring(invite, Constants.dataJSONInviteFromEmail));

		values.put("InviteFromMobile",
				CoreMethods.getJSONstring(invite, Constants.dataJSONInviteFromMobile));

		values.put("InviteFromCompanyId",
				Integer.valueOf(CoreMethods.getJSONint(invite, Constants.dataJSONInviteFromCompanyId)));

		values.put("InviteFromCompanyName", CoreMethods.getJSONstring(
				invite, Constants.dataJSONInviteFromCompanyName));

		values.put("InviteFromAssociationStatus", CoreMethods.getJSONstring(
				invite, Constants.dataJSONInviteFromAssociationStatus));

		values.put("InviteFromAssociationType", CoreMethods.getJSONstring(
				invite, Constants.dataJSONInviteFromAssociationType));

		values.put("InviteFromMemberStatusId", Integer.valueOf(CoreMethods.getJSONint(
				invite, Constants.dataJSONInviteFromMemberStatusId)));

		values.put("InviteFromMemberStatusShortCode",
				CoreMethods.getJSONstring(invite,
						Constants.dataJSONInviteFromMemberStatusShortCode));

		values.put("InviteFromMemberStatusValue",
				CoreMethods.getJSONstring(invite,
						Constants.dataJSONInviteFromMemberStatusValue));

		// Invited member info
		values.put("InviteToMemberId",
				Integer.valueOf(CoreMethods.getJSONint(invite, Constants.dataJSONInviteToMemberId)));

		values.put("InviteToFirstName",
				CoreMethods.getJSONstring(invite, Constants.dataJSONInviteToFirstName));

		values.put("InviteToLastName",
				CoreMethods.getJSONstring(invite, Constants.dataJSONInviteToLastName));

		values.put("InviteToMobile",
				CoreMethods.getJSONstring(invite, Constants.dataJSONInviteToMobile));

		values.put("InviteToCompanyId",
				Integer.valueOf(CoreMethods.getJSONint(invite, Constants.dataJSONInviteToCompanyId)));

		values.put("InviteToCompanyName", CoreMethods.getJSONstring(
				invite, Constants.dataJSONInviteToCompanyName));

		values.put("InviteToAssociationStatus",
				CoreMethods.getJSONstring(invite,
						Constants.dataJSONInviteToAssociationStatus));

		values.put("InviteToAssociationType", CoreMethods.getJSONstring(
				invite, Constants.dataJSONInviteToAssociationType));

		values.put("InviteToMemberStatusId",
				Integer.valueOf(CoreMethods.getJSONint(invite, Constants.dataJSONInviteToMemberStatusId)));

		values.put("InviteToMemberStatusShortCode",
				CoreMethods.getJSONstring(invite,
						Constants.dataJSONInviteToMemberStatusShortCode));

		values.put("InviteToMemberStatusValue",
				CoreMethods.getJSONstring(invite,
						Constants.dataJSONInviteToMemberStatusValue));

		long insertId = database.insert("invitation", null,
				values);
		sLog.w("addInvite", "insertid " + insertId);
		return insertId;
	}

	/**
	 * Returns true when a stored invitation has the same sender id, invited member id and sender
	 * association type. Both ids are bound as decimal strings, and the type string is bound as
	 * given.
	 */
	public boolean checkInvite(Invite invite) {
		boolean returnValue = false;
		String[] fieldNames = {

				"InviteFromMemberId",
				"InviteToMemberId",
				"InviteFromAssociationType" };

		String whereClause = "InviteFromMemberId=? AND InviteToMemberId=? AND InviteFromAssociationType=?";
		String[] whereArgs = new String[] {
				"" + invite.getInviteFromMemberId(),
				"" + invite.getInviteToMemberId(),
				invite.getInviteFromAssociationType() };

		Cursor cursor = database.query(true, "invitation",
				fieldNames, whereClause, whereArgs, null, null, null, null);

		// Any match is enough; more than one matching row still gives true.
		if (cursor.getCount() > 0) {
			returnValue = true;
		} // if

		return returnValue;
	}

	/**
	 * Get Invites from saved
	 * 
	 * @param orderBy
	 * @return List of Invite
	 */
	public List<Invite> getInvites(String orderBy) {
		// A null orderBy falls back to sorting by sender company name. A null cursor from a failed
		// query gives an empty list instead of an exception.
		List<Invite> invites = new ArrayList<Invite>();
		Cursor inviteCursor = getSavedInvitesCursor(null, null, null, orderBy);
		if (inviteCursor != null) {
			inviteCursor.moveToFirst();
			while (!inviteCursor.isAfterLast()) {
				Invite invite = new Invite();
				invite.setId(CoreMethods.getFieldInt(inviteCursor, "id"));

				invite.setInviteFromMemberId(CoreMethods.getFieldInt(inviteCursor,
						"InviteFromMemberId"));

				invite.setInviteToAssociationStatus(CoreMethods.getField(inviteCursor,
						"InviteToAssociationStatus"));

				invite.setInviteFromAssociationStatus(CoreMethods.getField(inviteCursor,
						"InviteFromAssociationStatus"));

				invite.setInviteFromAssociationType(CoreMethods.getField(inviteCursor,
						"InviteFromAssociationType"));

				invite.setInviteFromCompanyId(CoreMethods.getFieldInt(inviteCursor,
						"InviteFromCompanyId"));

				invite.setInviteFromCompanyName(CoreMethods.getField(inviteCursor,
						"InviteFromCompanyName"));

				invite.setInviteFromEmail(CoreMethods.getField(inviteCursor,
						"InviteFromEmail"));

				invite.setInviteFromFirstName(CoreMethods.getField(inviteCursor,
						"InviteFromFirstName"));

				invite.setInviteFromLastName(CoreMethods.getField(inviteCursor,
						"InviteFromLastName"));

				invite.setInviteFromMemberStatusId(CoreMethods.getFieldInt(inviteCursor,
						"InviteFromMemberStatusId"));

				invite.setInviteFromMemberStatusShortCode(CoreMethods.getField(inviteCursor,
						"InviteFromMemberStatusShortCode"));

				invite.setInviteFromMemberStatusValue(CoreMethods.getField(inviteCursor,
						"InviteFromMemberStatusValue"));

				invite.setInviteFromMobile(CoreMethods.getField(inviteCursor,
						"InviteFromMobile"));

				invite.setInviteToAssociationType(CoreMethods.getField(inviteCursor,
						"InviteToAssociationType"));

				invite.setInviteToCompanyId(CoreMethods.getFieldInt(inviteCursor,
						"InviteToCompanyId"));

				invite.setInviteToCompanyName(CoreMethods.getField(inviteCursor,
						"InviteToCompanyName"));

				invite.setInviteToEmail(CoreMethods.getField(inviteCursor,
						"InviteToEmail"));

				invite.setInviteToFirstName(CoreMethods.getField(inviteCursor,
						"InviteToFirstName"));

				invite.setInviteToLastName(CoreMethods.getField(inviteCursor,
						"InviteToLastName"));

				invite.setInviteToMemberId(CoreMethods.getFieldInt(inviteCursor,
						"InviteToMemberId"));

				invite.setInviteToMemberStatusId(CoreMethods.getFieldInt(inviteCursor,
						"InviteToMemberStatusId"));

				invite.setInviteToMemberStatusShortCode(CoreMethods.getField(inviteCursor,
						"InviteToMemberStatusShortCode"));

				invite.setInviteToMemberStatusValue(CoreMethods.getField(inviteCursor,
						"InviteToMemberStatusValue"));

				invite.setInviteToMobile(CoreMethods.getField(inviteCursor,
						"InviteToMobile"));

				// skip invites that duplicate one already in the list
				boolean notSame = true;
				// Each new invite is compared with every invite already kept. It is added only
				// when no kept invite has an equal compareParts() value, so the first of several
				// matching rows in sort order wins. For example, three rows where the first and
				// third match produce a list of two.
				for (int x = 0; x < invites.size(); x++) {
					Invite listedInvite = invites.get(x);
					if (invite.compareParts().equals(listedInvite.compareParts())) {
						notSame = false;
					}// if
				}// for

				if (notSame == true) {
					invites.add(invite);
				}
				inviteCursor.moveToNext();
			}
			// The cursor is closed here, inside the null check, once all rows are read.
			inviteCursor.close();
		}
		sLog.w(LOG, "got all Invites");
		return invites;
	}// getInvites

	public Cursor getSavedInvitesCursor() {
		return getSavedInvitesCursor(null, null, null, null);
	}

	public Cursor getSavedInvitesCursor(String[] allColumns,
			String whereClause, String[] whereArgs, String orderBy) {

		if (allColumns == null) {
			// The default columns include id and every sender and invited-member field that
			// getInvites maps.
			String[] genColumns = {

			"id", "InviteFromMemberId",
					"InviteToAssociationStatus",
					"InviteFromAssociationStatus",
					"InviteFromAssociationType",
					"InviteFromCompanyId",
					"InviteFromCompanyName",
					"InviteFromEmail",
					"InviteFromFirstName",
					"InviteFromLastName",
					"InviteFromMemberStatusId",
					"InviteFromMemberStatusShortCode",
					"InviteFromMemberStatusValue",
					"InviteFromMobile",
					"InviteToAssociationType",
					"InviteToCompanyId",
					"InviteToCompanyName",
					"InviteToEmail",
					"InviteToFirstName",
					"InviteToLastName",
					"InviteToMemberId",
					"InviteToMemberStatusId",
					"InviteToMemberStatusShortCode",
					"InviteToMemberStatusValue",
					"InviteToMobile" };
			allColumns = genColumns;
		}// if

		if (orderBy == null) {
			orderBy = "InviteFromCompanyName";
		}// if

		Cursor cursor = null;

		try {

			// DISTINCT query. Failures are logged and give a null cursor, which getInvites checks
			// for.
			cursor = database.query(true, "invitation",
					allColumns, whereClause, whereArgs, null, null, orderBy,
					null);
		} catch (Exception e) {
			sLog.w(LOG, "error=" + e.toString());
		}
		return cursor;
	}// getSavedInvitesCursor

	public void deleteInvite(Integer inviteId) {
		// The id is concatenated into the SQL. A null id produces "id=null", which in SQLite
		// matches no row.
		database.execSQL("DELETE FROM invitation WHERE id=" + inviteId);
	}

	public void deleteAllInvites() {
		database.execSQL("DELETE FROM invitation");
	}

	// -------------------------------------------WhatsHot----------------------------------------------
	public long addWhatsHot(JSONObject news) {
		// The news id comes from the JSON, so this row's id matches the id the news data carries.
		// used is set to Constants.dataJSONNewsUsedValue on every insert, not read from the JSON.
		ContentValues values = new ContentValues();
		values.put("id", Integer.valueOf(CoreMethods.getJSONint(news, Constants.dataJSONNewsId)));

		values.put("title", CoreMethods.getJSONstring(news, Constants.dataJSONNewsTitle));

		values.put("smallImageUrl", CoreMethods.getJSONstring(news, Constants.dataJSONNewsSmallImageUrl));

		values.put("largeImageUrl", CoreMethods.getJSONstring(news, Constants.dataJSONNewsLargeImageUrl));

		values.put("publishedDate", CoreMethods.getJSONstring(news, Constants.dataJSONNewsPublishedDate));

		values.put("effectiveDate", CoreMethods.getJSONstring(news, Constants.dataJSONNewsEffectiveDate));

		values.put("description", CoreMethods.getJSONstring(news, Constants.dataJSONNewsDescription));

		values.put("categoryId", Integer.valueOf(CoreMethods.getJSONint(news, Constants.dataJSONNewsCategoryId)));

		values.put("categoryValue", CoreMethods.getJSONstring(news, Constants.dataJSONNewsCategoryValue));

		values.put("channelId", Integer.valueOf(CoreMethods.getJSONint(news, Constants.dataJSONNewsChannelId)));

		values.put("channelValue", CoreMethods.getJSONstring(news, Constants.dataJSONNewsChannelValue));

		values.put("weighting", Integer.valueOf(CoreMethods.getJSONint(news, Constants.dataJSONNewsWeighting)));

		values.put("used", Integer.valueOf(Constants.dataJSONNewsUsedValue));

		values.put("targetId", Integer.valueOf(CoreMethods.getJSONint(news, Constants.dataJSONNewsTargetId)));

		values.put("targetValue", CoreMethods.getJSONstring(news, Constants.dataJSONNewsTargetValue));

		values.put("termsAndConditions", CoreMethods.getJSONstring(news, Constants.dataJSONNewsTermsAndConditions));

		long insertId = database.insert("whatsHot", null,
				values);
		sLog.w("addWhatsHot", "insertid " + insertId);
		return insertId;
	}

	public long updateWhatsHot(JSONObject news) {
		// The id is used only for the WHERE clause. Neither id nor used is in the values, so an
		// update keeps a row's used value as it was.
		Integer newsID = CoreMethods.getJSONint(news, Constants.dataJSONNewsId);
		ContentValues values = new ContentValues();

		values.put("title", CoreMethods.getJSONstring(news, Constants.dataJSONNewsTitle));

		values.put("smallImageUrl", CoreMethods.getJSONstring(news, Constants.dataJSONNewsSmallImageUrl));

		values.put("largeImageUrl", CoreMethods.getJSONstring(news, Constants.dataJSONNewsLargeImageUrl));

		values.put("publishedDate", CoreMethods.getJSONstring(news, Constants.dataJSONNewsPublishedDate));

		values.put("effectiveDate", CoreMethods.getJSONstring(news, Constants.dataJSONNewsEffectiveDate));

		values.put("description", CoreMethods.getJSONstring(news, Constants.dataJSONNewsDescription));

		values.put("categoryId", Integer.valueOf(CoreMethods.getJSONint(news, Constants.dataJSONNewsCategoryId)));

		values.put("categoryValue", CoreMethods.getJSONstring(news, Constants.dataJSONNewsCategoryValue));

		values.put("channelId", Integer.valueOf(CoreMethods.getJSONint(news, Constants.dataJSONNewsChannelId)));

		values.put("channelValue", CoreMethods.getJSONstring(news, Constants.dataJSONNewsChannelValue));

		values.put("weighting", Integer.valueOf(CoreMethods.getJSONint(news, Constants.dataJSONNewsWeighting)));

		values.put("targetId", Integer.valueOf(CoreMethods.getJSONint(news, Constants.dataJSONNewsTargetId)));

		values.put("targetValue", CoreMethods.getJSONstring(news, Constants.dataJSONNewsTargetValue));

		values.put("termsAndConditions", CoreMethods.getJSONstring(news, Constants.dataJSONNewsTermsAndConditions));

		String[] whereArgs = new String[] { newsID.toString() };
		// Returns the number of rows changed, despite the variable name. 0 means no stored item
		// has that id.
		long insertId = database.update("whatsHot", values,
				"id=?", whereArgs);
		sLog.w("updateWhatsHot", "insertid " + insertId);
		return insertId;
	}

	public List<WhatsHot> getWhatsHot() {
		return getWhatsHot(null, null, null);
	}

	/**
	 * limit is passed through as the SQL LIMIT text, for example "5", and null means no limit.
	 * With the default order weighting DESC, id DESC, rows (id 3, w 2), (id 8, w 2) and (id 5, w
	 * 9) come back as 5, 8, 3. A limit of "2" keeps 5 and 8.
	 */
	public List<WhatsHot> getWhatsHot(String whereClause, String[] whereArgs,
			String limit) {
		List<WhatsHot> whatsHotList = new ArrayList<WhatsHot>();
		Cursor whatsHotCursor = null;
		// Both branches pass null columns and null order. The only difference is that a null
		// whereClause also drops whereArgs.
		if (whereClause == null) {
			whatsHotCursor = getSavedWhatsHot(null, null, null, null, limit);
		} else {
			whatsHotCursor = getSavedWhatsHot(null, whereClause, whereArgs,
					null, limit);
		}// else

		if (whatsHotCursor != null) {
			whatsHotCursor.moveToFirst();
			while (!whatsHotCursor.isAfterLast()) {
				WhatsHot whatsHot = new WhatsHot();
				whatsHot.setId(CoreMethods.getFieldInt(whatsHotCursor, "id"));
				whatsHot.setSmallImageUrl(CoreMethods.getField(whatsHotCursor,
						"smallImageUrl"));
				whatsHot.setLargeImageUrl(CoreMethods.getField(whatsHotCursor,
						"largeImageUrl"));
				whatsHot.setTitle(CoreMethods.getField(whatsHotCursor,
						"title"));
				whatsHot.setPublishedDate(CoreMethods.getField(whatsHotCursor,
						"publishedDate"));
				whatsHot.setEffectiveDate(CoreMethods.getField(whatsHotCursor,
						"effectiveDate"));
				whatsHot.setDescription(CoreMethods.getField(whatsHotCursor,
						"description"));
				whatsHot.setTargetId(CoreMethods.getFieldInt(whatsHotCursor,
						"targetId"));
				whatsHot.setTargetValue(CoreMethods.getField(whatsHotCursor,
						"targetValue"));
				whatsHot.setCategoryId(CoreMethods.getFieldInt(whatsHotCursor,
						"categoryId"));
				whatsHot.setCategoryValue(CoreMethods.getField(whatsHotCursor,
						"categoryValue"));
				whatsHot.setChannelId(CoreMethods.getFieldInt(whatsHotCursor,
						"channelId"));
				whatsHot.setChannelValue(CoreMethods.getField(whatsHotCursor,
						"channelValue"));
				// weighting is read as a string, while used and the other ids are read as ints.
				whatsHot.setWeighting(CoreMethods.getField(whatsHotCursor,
						"weighting"));
				whatsHot.setUsed(CoreMethods.getFieldInt(whatsHotCursor,
						"used"));
				whatsHot.setTermsAndCondtions(CoreMethods.getField(whatsHotCursor,
						"termsAndConditions"));

				whatsHotList.add(whatsHot);
				whatsHotCursor.moveToNext();
			}// while
			// The cursor is closed only when it is not null; a failed query gives an empty list.
			whatsHotCursor.close();

		}// if
		sLog.w("whatsHot", "whatsHotList= " + whatsHotList.toString());

		return whatsHotList;
	}

	public Cursor getSavedWhatsHot() {
		return getSavedWhatsHot(null, null, null, null, null);
	}

	/**
	 * newsId must not be null, because it is bound with toString().
	 */
	public Cursor getSavedWhatsHot(Integer newsId) {
		String[] whereArgs = new String[] { newsId.toString() };
		return getSavedWhatsHot(null, "id=?", whereArgs,
				null, null);
	}

	public Cursor getSavedWhatsHot(String[] allColumns, String whereClause,
			String[] whereArgs, String orderBy, String limit) {
		if (allColumns == null) {
			String[] genColumns = { "id",
					"title", "smallImageUrl",
					"largeImageUrl",
					"publishedDate",
					"effectiveDate",
					"description",
					"categoryId",
					"categoryValue",
					"channelId",
					"channelValue",
					"weighting", "used",
					"targetId", "targetValue",
					"termsAndConditions", };
			allColumns = genColumns;
		}// if
		if (orderBy == null) {
			// Higher weighting comes first, and among equal weightings the higher id comes first.
			orderBy = "weighting DESC, id DESC";
		}// if

		Cursor cursor = null;
		try {

			// DISTINCT query with the optional LIMIT. An exception is logged and gives null.
			cursor = database.query(true, "whatsHot",
					allColumns, whereClause, whereArgs, null, null, orderBy,
					limit);
		} catch (Exception e) {
			sLog.w(LOG, "error=" + e.toString());
		}
		return cursor;
	}// getSavedWhatsHot

	/**
	 * Returns a cursor of ids for news items that have no matching row in whatsHotRead. When
	 * memberType equals "plumber", ignoring case, only items whose targetId is
	 * Constants.targetAllValue are kept. memberType must be non-null, and the caller closes the
	 * cursor. No ORDER BY is given, so the row order is up to SQLite.
	 */
	public Cursor getUnReadWhatsHot(String memberType) {

		// The trailing space in this string is what keeps the appended AND clause apart from the
		// closing parenthesis.
		String queries = new String(
				"SELECT id FROM whatsHot WHERE NOT Exists (  SELECT id FROM whatsHotRead WHERE whatsHotRead.id = whatsHot.id ) ");

		if (memberType.equalsIgnoreCase("plumber")) {
			queries += "AND targetId = " + Constants.targetAllValue;
		}
		// The statement has no placeholders, so an empty argument array is passed.
		String[] params = new String[] {};
		Cursor cursor = database.rawQuery(queries, params);

		sLog.w("getUnReadWhatsHot", "cursor= " + cursor);

		return cursor;
	}// getUnReadWhatsHot

	/**
	 * Marks one news id as read by inserting it into whatsHotRead. No check is made for an
	 * existing marker. getUnReadWhatsHot only tests whether a marker exists, so a repeated marker
	 * does not change its result.
	 */
	public long addWhatsHotRead(Integer id) {
		ContentValues values = new ContentValues();

		values.put("id", id);

		long insertId = database.insert("whatsHotRead",
				null, values);
		sLog.w("addWhatsHotRead", "insertid " + insertId);
		return insertId;
	}

	/**
	 * Returns a cursor holding the marker row for this id, if any. A count above zero means the
	 * item was marked read. entryId must be non-null.
	 */
	public Cursor getSavedWhatsHotRead(Integer entryId) {
		String[] allColumns = { "id" };

		Cursor cursor = null;
		String[] whereArgs = new String[] { entryId.toString() };
		sLog.w("savedWhatsHotRead", "savedWhatsHotRead");
		try {

			cursor = database.query(true, "whatsHotRead",
					allColumns, "id=?", whereArgs,
					null, null, "id", null);

		} catch (Exception e) {
			sLog.w("savedWhatsHotRead", "error=" + e.toString());
		}
		// The cursor is used here right after the catch, so a failed query surfaces as an
		// exception at this point rather than as a null return.
		sLog.w("savedWhatsHotRead", "cursor= " + cursor.getCount());

		return cursor;

	}

	/**
	 * Clears every read marker, which makes all stored news count as unread again in
	 * getUnReadWhatsHot.
	 */
	public void deleteWhatsHotRead() {
		database.execSQL("DELETE FROM whatsHotRead");
	}

	public void deleteWhatsHot(Integer newsId) {
		// The id is concatenated into the statement. Any read marker for this id stays in
		// whatsHotRead.
		database.execSQL("DELETE FROM whatsHot WHERE id=" + newsId);

	}

	/**
	 * Deletes all news items but not their read markers. clearAllDatabaseTables runs this together
	 * with deleteWhatsHotRead.
	 */
	public void deleteWhatsHot() {

		database.execSQL("DELETE FROM whatsHot");
	}

	public void vacuum() {
		// Rebuilds the database file so that space freed by the deletes is given back. It needs an
		// open database, like every other statement here.
		database.execSQL("VACUUM");
	}

}// end class
