/*
 * Creates and maintains the local SQLite file Rehau.db with seven tables: products, prizes,
 * company, companyPlumbers, invitation, whatsHot and whatsHotRead. Each table's name and column
 * names are public constants. Each table also has a CREATE TABLE IF NOT EXISTS statement that
 * already lists every current column. SQLiteOpenHelper calls onCreate for a new file, or onUpgrade
 * when the stored version is below DATABASE_VERSION. onUpgrade re-runs the creates and then the
 * ALTER TABLE statements in updateTables. getWritableDatabase also runs updateTables on every
 * call, so an older table gains its missing columns whenever a writable handle is taken, whatever
 * the stored version.
 */
package com.quavivia.mobile.rehau.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavivia.mobile.rehau.coredata.sLog;

/**
 * Holds no open database itself; the handle comes from the SQLiteOpenHelper base, which opens the
 * file lazily on the first getWritableDatabase or getReadableDatabase call.
 */
public class SQLiteHelper extends SQLiteOpenHelper {

    /**
     * Log tag for every sLog call in this class; it is built from SQLiteOpenHelper's simple name,
     * so the messages carry that name.
     */
    public String LOG = SQLiteOpenHelper.class.getSimpleName();

    public static final String DATABASE_NAME = "Rehau.db";

    /**
     * Stored in the database file; raising it makes SQLiteOpenHelper call onUpgrade on existing
     * installs, and lowering it makes the default onDowngrade throw.
     */
    private static final int DATABASE_VERSION = 8;

    /**
     * The column constants are declared further down, but they are static and are set before this
     * instance initializer runs, so the string is complete. The table has no declared key, so
     * SQLite's implicit rowid is the only row identity and identical rows can coexist. Every
     * column is TEXT, including latitude and longitude, so numbers are stored and read back as
     * strings.
     */
    private String CREATE_PRODUCT = "CREATE TABLE IF NOT EXISTS "
            + tableProducts
            + " ("
            + pf_id + " TEXT DEFAULT NULL, "
            + pf_entryType + " TEXT DEFAULT NULL, "
            + pf_name + " TEXT DEFAULT NULL, "
            + pf_address + " TEXT DEFAULT NULL, "
            + pf_newArrival + " TEXT DEFAULT NULL, "
            + pf_validDate + " TEXT DEFAULT NULL, "
            + pf_description + " TEXT DEFAULT NULL, "
            + pf_image + " TEXT DEFAULT NULL, "
            + pf_offerDescription + " TEXT DEFAULT NULL, "
            + pf_categoryId + " TEXT DEFAULT NULL, "
            + pf_categoryType + " TEXT DEFAULT NULL, "
            + pf_categoryColor + " TEXT DEFAULT NULL, "
            + pf_latitude + " TEXT DEFAULT NULL, "
            + pf_longitude + " TEXT DEFAULT NULL  " + ")";

    public static final String tableProducts = "products";
    public static final String pf_id = "id";
    public static final String pf_entryType = "entryType";
    public static final String pf_name = "name";
    public static final String pf_address = "address";
    public static final String pf_newArrival = "newArrival";
    public static final String pf_validDate = "validDate";
    public static final String pf_description = "description";
    public static final String pf_offerDescription = "offerDescription";
    public static final String pf_image = "image";
    public static final String pf_categoryId = "categoryId";
    public static final String pf_categoryType = "categoryType";
    public static final String pf_categoryColor = "categoryColor";
    public static final String pf_latitude = "latitude";
    public static final String pf_longitude = "longitude";

    /**
     * The autoincrement id is assigned by SQLite and is separate from the text ids such as
     * registrationId and scratchCardId. The statement already contains all nine columns that the
     * ALTER_PRIZE statements add, so on a fresh database those ALTERs find the columns present and
     * fail.
     */
    private String CREATE_PRIZE = "CREATE TABLE IF NOT EXISTS "
            + tablePrizes
            + " ("
            + pr_id + " INTEGER DEFAULT 0 PRIMARY KEY AUTOINCREMENT NOT NULL, "
            + pr_company_id + " TEXT DEFAULT NULL, "
            + pr_company_name + " TEXT DEFAULT NULL, "
            + pr_first_name + " TEXT DEFAULT NULL, "
            + pr_last_name + " TEXT DEFAULT NULL, "
            + pr_registration_id + " TEXT DEFAULT NULL, "
            + pr_scratchcard_id + " TEXT DEFAULT NULL, "
            + pr_mobile_number + " TEXT DEFAULT NULL, "
            + pr_email + " TEXT DEFAULT NULL, "
            + pr_scratch_card_status + " TEXT DEFAULT NULL, "
            + pr_qrcode + " TEXT DEFAULT NULL, "
            + pr_reg_description + " TEXT DEFAULT NULL, "
            + pr_reg_date + " TEXT DEFAULT NULL, "
            + pr_prizeName + " TEXT DEFAULT NULL, "
            + pr_description + " TEXT DEFAULT NULL, "
            + pr_image + " TEXT DEFAULT NULL, "
            + pr_mobile_image + " TEXT DEFAULT NULL, "
            + pr_item_definition_type + " TEXT DEFAULT NULL, "
            + pr_latitude + " TEXT DEFAULT NULL, "
            + pr_longitude + " TEXT DEFAULT NULL, "
            + pr_claim_instructions + " TEXT DEFAULT NULL, "
            + pr_partner_url + " TEXT DEFAULT NULL, "
            + pr_shipping_channel + " TEXT DEFAULT NULL, "
            + pr_expiry_date + " TEXT DEFAULT NULL, "
            + pr_scratchcard_expiry_date + " TEXT DEFAULT NULL, "
            + pr_member_id + " TEXT DEFAULT NULL, "
            + pr_purchase_registration_description + " TEXT DEFAULT NULL, "
            + pr_purchase_registration_id + " TEXT DEFAULT NULL, "
            + pr_purchase_registration_status + " TEXT DEFAULT NULL, "
            + pr_redemption_code + " TEXT DEFAULT NULL, "
            + pr_terms_and_conditions + " TEXT DEFAULT NULL,  "
            + pr_order_id + " TEXT DEFAULT NULL,  "
            + pr_redeem_by_date + " TEXT DEFAULT NULL "
            + "   )";

    /**
     * Each ALTER_PRIZE statement adds one column that tables created by older schemas lack; ADD
     * COLUMN appends at the end, so column positions in an upgraded table differ from a fresh one
     * and reads must go by column name, not index.
     */
    private String ALTER_PRIZE_1 = "ALTER TABLE " + tablePrizes + " ADD COLUMN " + pr_member_id + " TEXT DEFAULT NULL";
    private String ALTER_PRIZE_2 = "ALTER TABLE " + tablePrizes + " ADD COLUMN " + pr_purchase_registration_description + " TEXT DEFAULT NULL";
    private String ALTER_PRIZE_3 = "ALTER TABLE " + tablePrizes + " ADD COLUMN " + pr_purchase_registration_id + " TEXT DEFAULT NULL";
    private String ALTER_PRIZE_4 = "ALTER TABLE " + tablePrizes + " ADD COLUMN " + pr_purchase_registration_status + " TEXT DEFAULT NULL";
    private String ALTER_PRIZE_5 = "ALTER TABLE " + tablePrizes + " ADD COLUMN " + pr_redemption_code + " TEXT DEFAULT NULL";
    private String ALTER_PRIZE_6 = "ALTER TABLE " + tablePrizes + " ADD COLUMN " + pr_terms_and_conditions + " TEXT DEFAULT NULL";
    private String ALTER_PRIZE_7 = "ALTER TABLE " + tablePrizes + " ADD COLUMN " + pr_redeem_by_date + " TEXT DEFAULT NULL";
    private String ALTER_PRIZE_8 = "ALTER TABLE " + tablePrizes + " ADD COLUMN " + pr_order_id + " TEXT DEFAULT NULL";
    private String ALTER_PRIZE_9 = "ALTER TABLE " + tablePrizes + " ADD COLUMN " + pr_mobile_image + " TEXT DEFAULT NULL";

    public static final String tablePrizes = "prizes";
    public static final String pr_id = "id";
    public static final String pr_company_id = "companyId";
    public static final String pr_company_name = "companyName";
    public static final String pr_first_name = "firstName";
    public static final String pr_last_name = "lastName";
    public static final String pr_registration_id = "registrationId";
    public static final String pr_scratchcard_id = "scratchCardId";
    public static final String pr_mobile_number = "mobileNumber";
    public static final String pr_email = "email";
    public static final String pr_scratch_card_status = "scratchCardStatus";
    public static final String pr_qrcode = "qrcode";
    /**
     * The constant named reg_description maps to the plain column "description", while
     * pr_description maps to "prizeDescription"; queries must use the constants, not names guessed
     * from them.
     */
    public static final String pr_reg_description = "description";
    public static final String pr_reg_date = "registrationDate";
    public static final String pr_prizeName = "prizeName";
    public static final String pr_description = "prizeDescription";
    public static final String pr_image = "image";
    public static final String pr_mobile_image = "mobileImage";
    /**
     * The column is literally named "type".
     */
    public static final String pr_item_definition_type = "type";
    public static final String pr_latitude = "latitude";
    public static final String pr_longitude = "longitude";
    public static final String pr_claim_instructions = "claimInstructions";
    public static final String pr_partner_url = "partnerLinkURL";
    public static final String pr_shipping_channel = "shippingChannel";
    public static final String pr_expiry_date = "prizeExpiryDate";
    public static final String pr_scratchcard_expiry_date = "scratchCardExpiryDate";
    public static final String pr_member_id = "memberId";
    public static final String pr_purchase_registration_description = "purchaseRegistrationDescription";
    public static final String pr_purchase_registration_id = "purchaseRegistrationId";
    public static final String pr_purchase_registration_status = "purchaseRegistrationStatus";
    public static final String pr_redemption_code = "redemptionCode";
    public static final String pr_terms_and_conditions = "termsAndConditions";
    public static final String pr_order_id = "orderId";
    public static final String pr_redeem_by_date = "redeemByDate";

    /**
     * id is SQLite's autoincrement key; companyId is a separate text value and carries no
     * uniqueness constraint here.
     */
    private String CREATE_COMPANY = "CREATE TABLE IF NOT EXISTS "
            + tableCompany
            + " ("
            + co_id + " INTEGER DEFAULT 0 PRIMARY KEY AUTOINCREMENT NOT NULL, "
            + co_company_id + " TEXT DEFAULT NULL, "
            + co_name + " TEXT DEFAULT NULL, "
            + co_status + " TEXT DEFAULT NULL, "
            + co_member_type + " TEXT DEFAULT NULL, "
            + co_principal_id + " TEXT DEFAULT NULL, "
            + co_principal_first_name + " TEXT DEFAULT NULL, "
            + co_principal_last_name + " TEXT DEFAULT NULL, "
            + co_principal_mobile + " TEXT DEFAULT NULL "
            + ")";

    public static final String tableCompany = "company";
    public static final String co_id = "id";
    public static final String co_company_id = "companyId";
    public static final String co_name = "name";
    public static final String co_status = "status";
    public static final String co_member_type = "memberType";
    public static final String co_principal_id = "principalId";
    public static final String co_principal_first_name = "principalFirstName";
    public static final String co_principal_last_name = "principalLastName";
    public static final String co_principal_mobile = "principalMobile";

    /**
     * Same layout rule as the company table: SQLite assigns the integer id, and memberId is plain
     * text with no uniqueness constraint.
     */
    private String CREATE_COMPANY_PLUMBERS = "CREATE TABLE IF NOT EXISTS "
            + tableCompanyPlumbers
            + " ( " +
            cpl_id + " INTEGER DEFAULT 0 PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            cpl_member_id + " TEXT DEFAULT NULL, " +
            cpl_firstName + " TEXT DEFAULT NULL, " +
            cpl_lastName + " TEXT DEFAULT NULL, " +
            cpl_relationship + " TEXT DEFAULT NULL, " +
            cpl_member_type + " TEXT DEFAULT NULL, " +
            cpl_mobile + " TEXT DEFAULT NULL, " +
            cpl_member_status + " TEXT DEFAULT NULL " +
            ")";

    public static final String tableCompanyPlumbers = "companyPlumbers";
    public static final String cpl_id = "id";
    public static final String cpl_member_id = "memberId";
    public static final String cpl_firstName = "firstName";
    public static final String cpl_lastName = "lastName";
    public static final String cpl_relationship = "relationship";
    public static final String cpl_member_type = "memberType";
    public static final String cpl_mobile = "mobile";
    public static final String cpl_member_status = "memberStatus";
    /**
     * Adds the relationship column for companyPlumbers tables created without it; a fresh table
     * already has it, so the ALTER fails there and is ignored.
     */
    private String ALTER_COMPANY_PLUMBERS = "ALTER TABLE " + tableCompanyPlumbers + " ADD COLUMN " + cpl_relationship + " TEXT DEFAULT NULL";

    /**
     * The column names here are written as literals instead of the in_ constants below, so
     * renaming a column means editing both this statement and the matching constant. The columns
     * come in two mirrored groups, InviteFrom and InviteTo, each holding member, company,
     * association and member-status fields.
     */
    private String CREATE_INVITATION = "CREATE TABLE IF NOT EXISTS "
            + tableInvitation
            + " ( " +
            in_id + " INTEGER DEFAULT 0 PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "InviteFromMemberId TEXT DEFAULT NULL, " +
            "InviteFromFirstName TEXT DEFAULT NULL, " +
            "InviteFromLastName TEXT DEFAULT NULL, " +
            "InviteFromEmail TEXT DEFAULT NULL, " +
            "InviteFromMobile TEXT DEFAULT NULL, " +

            "InviteFromCompanyId TEXT DEFAULT NULL, " +
            "InviteFromCompanyName TEXT DEFAULT NULL, " +

            "InviteFromAssociationStatus TEXT DEFAULT NULL, " +
            "InviteFromAssociationType TEXT DEFAULT NULL, " +

            "InviteFromMemberStatusId TEXT DEFAULT NULL, " +
            "InviteFromMemberStatusShortCode TEXT DEFAULT NULL, " +
            "InviteFromMemberStatusValue TEXT DEFAULT NULL, " +

            "InviteToMemberId TEXT DEFAULT NULL, " +
            "InviteToFirstName TEXT DEFAULT NULL, " +
            "InviteToLastName TEXT DEFAULT NULL, " +
            "InviteToEmail TEXT DEFAULT NULL, " +
            "InviteToMobile TEXT DEFAULT NULL, " +

            "InviteToCompanyId TEXT DEFAULT NULL, " +
            "InviteToCompanyName TEXT DEFAULT NULL, " +

            "InviteToAssociationStatus TEXT DEFAULT NULL, " +
            "InviteToAssociationType TEXT DEFAULT NULL, " +

            "InviteToMemberStatusId TEXT DEFAULT NULL, " +
            "InviteToMemberStatusShortCode TEXT DEFAULT NULL, " +
            "InviteToMemberStatusValue TEXT DEFAULT NULL " +
            ")";

    /**
     * Each in_ constant must match, letter for letter, a literal column name in CREATE_INVITATION.
     */
    public static final String tableInvitation = "invitation";
    public static final String in_id = "id";
    public static final String in_fromMemberId = "InviteFromMemberId";
    public static final String in_fromFirstName = "InviteFromFirstName";
    public static final String in_fromLastName = "InviteFromLastName";
    public static final String in_fromEmail = "InviteFromEmail";
    public static final String in_fromMobile = "InviteFromMobile";

    public static final String in_fromCompanyId = "InviteFromCompanyId";
    public static final String in_fromCompanyName = "InviteFromCompanyName";

    public static final String in_fromAssocStatus = "InviteFromAssociationStatus";
    public static final String in_fromAssocType = "InviteFromAssociationType";

    public static final String in_fromMemberStatusId = "InviteFromMemberStatusId";
    public static final String in_fromMemberStatusShort = "InviteFromMemberStatusShortCode";
    public static final String in_fromMemberStatusValue = "InviteFromMemberStatusValue";

    public static final String in_toMemberId = "InviteToMemberId";
    public static final String in_toFirstName = "InviteToFirstName";
    public static final String in_toLastName = "InviteToLastName";
    public static final String in_toEmail = "InviteToEmail";
    public static final String in_toMobile = "InviteToMobile";

    public static final String in_toCompanyId = "InviteToCompanyId";
    public static final String in_toCompanyName = "InviteToCompanyName";

    public static final String in_toAssocStatus = "InviteToAssociationStatus";
    public static final String in_toAssocType = "InviteToAssociationType";

    public static final String in_toMemberStatusId = "InviteToMemberStatusId";
    public static final String in_toMemberStatusShort = "InviteToMemberStatusShortCode";
    public static final String in_toMemberStatusValue = "InviteToMemberStatusValue";

    /**
     * id is INTEGER PRIMARY KEY without AUTOINCREMENT, so it aliases the rowid. A null id gets the
     * next free rowid, and an insert that repeats an existing id is rejected under the default
     * conflict rule. used and targetId default to 0, and the other optional fields default to
     * NULL.
     */
    private String CREATE_WHATSHOT = "CREATE TABLE IF NOT EXISTS "
            + tableWhatsHot
            + " ( " +
            wh_id + " INTEGER DEFAULT 0 PRIMARY KEY, " +
            wh_smallImageUrl + " TEXT DEFAULT NULL, " +
            wh_largeImageUrl + " TEXT DEFAULT NULL, " +
            wh_title + " TEXT DEFAULT NULL, " +
            wh_publishedDate + " TEXT DEFAULT NULL, " +
            wh_effectiveDate + " TEXT DEFAULT NULL, " +
            wh_description + " TEXT DEFAULT NULL, " +
            wh_categoryId + " INTEGER DEFAULT NULL," +
            wh_categoryValue + " TEXT DEFAULT NULL, " +
            wh_channelId + " INTEGER DEFAULT NULL, " +
            wh_channelValue + " TEXT DEFAULT NULL, " +
            wh_weighting + " INTEGER DEFAULT NULL, " +
            wh_used + " INTEGER DEFAULT 0," +
            wh_targetId + " INTEGER DEFAULT 0," +
            wh_targetValue + " TEXT DEFAULT NULL," +
            wh_termsAndConditions + " TEXT DEFAULT NULL" +
            ")";

    public static final String tableWhatsHot = "whatsHot";
    public static final String wh_id = "id";
    public static final String wh_smallImageUrl = "smallImageUrl";
    public static final String wh_largeImageUrl = "largeImageUrl";
    public static final String wh_title = "title";
    public static final String wh_publishedDate = "publishedDate";
    public static final String wh_effectiveDate = "effectiveDate";
    public static final String wh_description = "description";
    public static final String wh_categoryId = "categoryId";
    public static final String wh_categoryValue = "categoryValue";
    public static final String wh_channelId = "channelId";
    public static final String wh_channelValue = "channelValue";
    public static final String wh_weighting = "weighting";
    /**
     * Stored as INTEGER with default 0, so a row inserted without this field reads back as 0.
     */
    public static final String wh_used = "used";
    public static final String wh_targetId = "targetId";
    public static final String wh_targetValue = "targetValue";
    public static final String wh_termsAndConditions = "termsAndConditions";

    /**
     * These three ALTERs add columns that older whatsHot tables lack. ALTER_WHATSHOT2 uses the
     * same INTEGER DEFAULT 0 as the create statement, so existing rows read targetId as 0 after
     * the upgrade, just as new rows do.
     */
    private String ALTER_WHATSHOT1 = "ALTER TABLE " + tableWhatsHot + " ADD COLUMN " + wh_targetValue + " TEXT DEFAULT NULL";
    private String ALTER_WHATSHOT2 = "ALTER TABLE " + tableWhatsHot + " ADD COLUMN " + wh_targetId + " INTEGER DEFAULT 0";
    private String ALTER_WHATSHOT3 = "ALTER TABLE " + tableWhatsHot + " ADD COLUMN " + wh_termsAndConditions + " TEXT DEFAULT NULL";

    /**
     * A single primary-key column, so the table is a set of ids in which each id can appear at
     * most once.
     */
    private String CREATE_WHATSHOTREAD = "CREATE TABLE IF NOT EXISTS "
            + tableWhatsHotRead
            + " ( " +
            whr_id + " INTEGER DEFAULT 0 PRIMARY KEY " +
            " )";

    public static final String tableWhatsHotRead = "whatsHotRead";
    public static final String whr_id = "id";

    /**
     * Only records the settings; no file is opened or created until a database handle is
     * requested.
     */
    public SQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        sLog.w(LOG, "SQLiteOpenHelper");
    }

    /**
     * Runs once, when SQLiteOpenHelper finds no database file. It creates all seven tables with
     * their full current columns, so nothing is left for updateTables to add.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        sLog.w(LOG, "onCreate");
        db.execSQL(CREATE_PRODUCT);
        db.execSQL(CREATE_PRIZE);
        db.execSQL(CREATE_COMPANY);
        db.execSQL(CREATE_COMPANY_PLUMBERS);
        db.execSQL(CREATE_INVITATION);
        db.execSQL(CREATE_WHATSHOT);
        db.execSQL(CREATE_WHATSHOTREAD);
    }

    /**
     * oldVersion and newVersion are not consulted. The same steps run for any jump, for example
     * from 3 to 8 or from 7 to 8.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        sLog.w(LOG, "onUpgrade");
        // IF NOT EXISTS makes each create a no-op for tables that already exist, and it creates
        // any table the old schema never had. No table is dropped, so stored rows survive the
        // upgrade.
        db.execSQL(CREATE_PRODUCT);
        db.execSQL(CREATE_PRIZE);
        db.execSQL(CREATE_COMPANY);
        db.execSQL(CREATE_COMPANY_PLUMBERS);
        db.execSQL(CREATE_INVITATION);
        db.execSQL(CREATE_WHATSHOT);
        db.execSQL(CREATE_WHATSHOTREAD);

        // Existing tables keep their old column lists after the creates, so the ALTERs add what is
        // missing. For example, a whatsHot table without termsAndConditions skips CREATE_WHATSHOT
        // and then gains the column through ALTER_WHATSHOT3.
        updateTables(db);
    }

    // Adds columns missing from older schemas; a failure means the column already exists and is ignored.
    private void updateTables(SQLiteDatabase db) {
        // Each ALTER sits in its own try, so a column that already exists does not stop the later
        // columns from being added. The thirteen statements run in this order: companyPlumbers
        // first, then whatsHot, then prizes.
        try {
            db.execSQL(ALTER_COMPANY_PLUMBERS);
        } catch (Exception e) {
        }

        try {
            db.execSQL(ALTER_WHATSHOT1);
        } catch (Exception e) {
        }

        try {
            db.execSQL(ALTER_WHATSHOT2);
        } catch (Exception e) {
        }

        try {
            db.execSQL(ALTER_WHATSHOT3);
        } catch (Exception e) {
        }

        // ALTER_PRIZE_1 to ALTER_PRIZE_9 run in numeric order, which is not the column order of
        // CREATE_PRIZE. Upgraded prize tables therefore end with memberId, then the
        // purchase-registration columns, and mobileImage last.
        try {
            db.execSQL(ALTER_PRIZE_1);
        } catch (Exception e) {
        }

        try {
            db.execSQL(ALTER_PRIZE_2);
        } catch (Exception e) {
        }

        try {
            db.execSQL(ALTER_PRIZE_3);
        } catch (Exception e) {
        }
        try {
            db.execSQL(ALTER_PRIZE_4);
        } catch (Exception e) {
        }

        try {
            db.execSQL(ALTER_PRIZE_5);
        } catch (Exception e) {
        }
        try {
            db.execSQL(ALTER_PRIZE_6);
        } catch (Exception e) {
        }

        try {
            db.execSQL(ALTER_PRIZE_7);
        } catch (Exception e) {
        }
        try {
            db.execSQL(ALTER_PRIZE_8);
        } catch (Exception e) {
        }

        try {
            db.execSQL(ALTER_PRIZE_9);
        } catch (Exception e) {
        }
    }

    /**
     * Only this path runs updateTables outside onUpgrade; getReadableDatabase is not overridden
     * here, so a read-only handle gets no ALTER attempts.
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        // The super call opens the file and runs onCreate or onUpgrade first, so every table
        // exists before the ALTERs run.
        SQLiteDatabase db = super.getWritableDatabase();
        // Runs on every call, not just after a version change. On an up-to-date database all
        // thirteen ALTERs fail and are swallowed, which adds work to each call without changing
        // the schema.
        updateTables(db);
        return db;
    }
}
