/*
 * Holds the fixed strings and numbers the app shares: web-service URLs, storage paths, preference
 * keys, JSON field names for reading responses and building requests, and analytics screen names.
 * webServiceURL and ROOT_PATH are read from the system once, when the class loads, and every field
 * built from them is fixed at that moment too, so all URLs move together. The other primitive and
 * literal-String fields are compile-time constants that other classes copy in when they are
 * compiled, so editing one needs those classes rebuilt. Many fields alias one another or hold the
 * same literal text.
 */
package com.quavivia.mobile.rehau.coredata;

import android.os.Environment;

/**
 * Fields initialise top to bottom, so a field built from another must come after it; the compiler
 * rejects a forward reference by simple name.
 */
public class Constants {

    // ------------------------------------------------------------------------------------------
    // web service
    //
    // One base URL, read once from the system property "rehau.webServiceURL" (it must end in
    // "/"); every URL below is built from it. Paths under the base:
    //
    //   Authentication?emailAddress=E&password=P       sign in          (webServiceURL() + "Authentication")
    //   Authentication/Check?emailAddress=E&password=P check password   getLoginURL
    //   Authentication/ChangePassword/{id}             new password     getChangePasswordURL ('#' = id)
    //   Authentication/GeneratePassword/{email}        forgot password  getGeneratedPasswordURL
    //   changePassword.cfm/{id}                        new password     webServiceRoot + "changePassword.cfm/" + id
    //   Registration                                   register         registrationURL
    //   Loyalty/Member/{id}                            points, tier     webServiceUserURL
    //   entityInstance/member/                         new member       getMemberDetail
    //   entityInstance/member/{id}                     member           getMemberDetail + id
    //   entityInstance/member/{id}/Email               email            getMemberDetail + id + "/Email"
    //   entityInstance/member/{id}/Mobile              mobile           getMemberDetail + id + "/Mobile"
    //   entityInstance/company/                        new company      getCompanyDetail
    //   entityInstance/company/{id}                    company          getCompanyDetail + id
    //   entityInstance/company/?abn=ABN{n}&rp=1        company by ABN   getCompanyDetail + abnParameters + "ABN" + n + abnResultsPerPage
    //   entityInstance/scratchcard/{id}                prize status     getScratchcardURL
    //   Validate/Email?email={e}&rp=1                  email in use     getValidateEmailURL + emailParameters + e + emailResultsPerPage
    //   Validate/Mobile?mobile={m}&rp=1                mobile in use    getValidateMobileURL + mobileParameters + m + mobileResultsPerPage
    //   Validate/ABN?abn={n}&rp=1                      ABN lookup       getValidateABN + abnParameters + n + abnResultsPerPage
    //   Member/Companies/{mobile}                      member companies getMemberCompanies
    //   Company/Members/{mobile}                       company plumbers getCompanyMembers
    //   Member/Prizes/{mobile}                         prizes           getPrizes
    //   Order/{orderId}/Redeem/Email                   redeem by email  getPrizeCommonURL + id + getPrizeByEmail
    //   Order/{orderId}/Redeem/Post                    redeem by post   getPrizeCommonURL + id + getPrizebyPostalAddress
    //   QRCode/Validate?code={code}                    QR code check    getValidateQRCodeURL + qrValidateParameters + code
    //   Purchase/Member/{id}/Registration              purchase         getPurchaseURL + id + getPurchaseRegistration
    //   Invites/To/{memberId}                          invites to       getInvitesURL
    //   Invites/From/{memberId}                        invites from     getInvitesFromURL
    //   LuckyDraw/Company/{companyId}                  draw entries     luckyDrawURL
    //   LuckyDraw/NextDate                             next draw dates  getNextLuckyDrawDate
    //   NewsFeed?format=json&page={n}&rp={n}           what's hot       getNewsFeed
    //   content/prize_draw.html                        prize draw page  getPrizeContent
    //   content/terms.html                             terms page       downloadURLForTerms
    //   content/privacy.html                           privacy page     downloadURLForPrivacy
    //
    //   Communication/SendEmail/EML_VCH_RDMP/member/{id}/using/RewardVoucherEmail
    //                                                  voucher email    webServiceURL() + "/Communication/..."
    //
    // Relative "uri" links returned by the server are appended to webServiceURL as they are.
    // ------------------------------------------------------------------------------------------
    public static final String webServiceURL                = System.getProperty("rehau.webServiceURL", "http://127.0.0.1:8080/api/");

    /**
     * Returns the same value as the field; the voucher-email path in the table above uses this
     * method form.
     */
    public static String webServiceURL() {
        return webServiceURL;
    }

    /**
     * Same string as webServiceURL; the changePassword.cfm path is appended to it directly.
     */
    public static final String webServiceRoot               = webServiceURL;
    /**
     * Needs the member id appended: id 42 gives base + "Loyalty/Member/42".
     */
    public static final String webServiceUserURL            = webServiceURL + "Loyalty/Member/";
    /**
     * Email and password go into the query string. String concatenation does no escaping, so a
     * value holding '&' or '=' must be URL-encoded before it is joined.
     */
    public static final String getLoginURL                  = webServiceURL + "Authentication/Check";
    /**
     * The '#' must be replaced with the member id before the request is made. Otherwise the HTTP
     * client treats it as the start of a fragment, and a fragment is never sent to the server.
     */
    public static final String getChangePasswordURL         = webServiceURL + "Authentication/ChangePassword/#";
    /**
     * The email address becomes the last path segment, so any '/' in it must be encoded.
     */
    public static final String getGeneratedPasswordURL      = webServiceURL + "Authentication/GeneratePassword/";
    public static final String registrationURL              = webServiceURL + "Registration";
    /**
     * The trailing slash matters: appending id 42 gives "entityInstance/member/42"; without the
     * slash the id would run into the word member.
     */
    public static final String getMemberDetail              = webServiceURL + "entityInstance/member/";
    /**
     * A company search by ABN puts the query straight after the trailing slash: for ABN 123,
     * getCompanyDetail + abnParameters + "ABN" + "123" + abnResultsPerPage ends in
     * "company/?abn=ABN123&rp=1".
     */
    public static final String getCompanyDetail             = webServiceURL + "entityInstance/company/";
    public static final String getScratchcardURL            = webServiceURL + "entityInstance/scratchcard/";
    /**
     * The address sits between emailParameters and emailResultsPerPage. It must be URL-encoded
     * first, or a '+' in it may be read by the server as a space.
     */
    public static final String getValidateEmailURL          = webServiceURL + "Validate/Email";
    public static final String emailParameters              = "?email=";
    /**
     * The three "&rp=1" constants hold the same text but are separate fields, so changing one puts
     * the email, mobile and ABN checks out of step.
     */
    public static final String emailResultsPerPage          = "&rp=1";
    /**
     * Built the same way as the email check, with the mobile number between mobileParameters and
     * mobileResultsPerPage.
     */
    public static final String getValidateMobileURL         = webServiceURL + "Validate/Mobile";
    public static final String mobileParameters             = "?mobile=";
    public static final String mobileResultsPerPage         = "&rp=1";
    /**
     * The ABN check shares abnParameters and abnResultsPerPage with the company search by ABN, so
     * editing either changes both requests.
     */
    public static final String getValidateABN               = webServiceURL + "Validate/ABN";
    public static final String abnParameters                = "?abn=";
    public static final String abnResultsPerPage            = "&rp=1";
    /**
     * Company/Members reverses the word order of Member/Companies; the two are easy to swap and
     * both take a mobile number.
     */
    public static final String getMemberCompanies           = webServiceURL + "Member/Companies/";
    public static final String getCompanyMembers            = webServiceURL + "Company/Members/";
    public static final String getPrizes                    = webServiceURL + "Member/Prizes/";
    /**
     * The order id goes between prefix and suffix: getPrizeCommonURL + 77 + getPrizeByEmail gives
     * "Order/77/Redeem/Email". The suffixes start with '/' because the id follows this prefix's
     * own slash.
     */
    public static final String getPrizeCommonURL            = webServiceURL + "Order/";
    public static final String getPrizeByEmail              = "/Redeem/Email";
    public static final String getPrizebyPostalAddress      = "/Redeem/Post";
    /**
     * qrValidateParameters opens the query, so the code is appended raw after "?code=" and must be
     * URL-encoded if it holds reserved characters.
     */
    public static final String getValidateQRCodeURL         = webServiceURL + "QRCode/Validate";
    public static final String qrValidateParameters         = "?code=";
    /**
     * For member id 42, getPurchaseURL + 42 + getPurchaseRegistration gives
     * "Purchase/Member/42/Registration".
     */
    public static final String getPurchaseURL               = webServiceURL + "Purchase/Member/";
    public static final String getPurchaseRegistration      = "/Registration";
    /**
     * The To and From invite lists differ only in this path word; both end in '/' for the member
     * id.
     */
    public static final String getInvitesURL                = webServiceURL + "Invites/To/";
    public static final String getInvitesFromURL            = webServiceURL + "Invites/From/";
    /**
     * Ends in '/' for the company id; getNextLuckyDrawDate has no trailing slash.
     */
    public static final String luckyDrawURL                 = webServiceURL + "LuckyDraw/Company/";
    public static final String getNextLuckyDrawDate         = webServiceURL + "LuckyDraw/NextDate";
    /**
     * This already carries "?format=json", so page and size must be joined with '&': page 2 with
     * newsItemsPerPage 10 gives "NewsFeed?format=json&page=2&rp=10".
     */
    public static final String getNewsFeed                  = webServiceURL + "NewsFeed?format=json";
    /**
     * These three pages share their file names with filenameForPrizeDrawWebviewContent,
     * filenameForTerms and filenameForPrivacy below, so renaming one side needs the other renamed
     * too.
     */
    public static final String getPrizeContent              = webServiceURL + "content/prize_draw.html";
    public static final String downloadURLForTerms          = webServiceURL + "content/terms.html";
    /**
     * The content pages hang off the same base, so they move with webServiceURL.
     */
    public static final String downloadURLForPrivacy        = webServiceURL + "content/privacy.html";

    // ------------------------------------------------------------------------------------------
    // local files
    // ------------------------------------------------------------------------------------------
    public static final String ROOT_PATH                    = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Rehau/";
    /**
     * ROOT_PATH ends in '/', so IMAGE_PATH is the "images/" folder inside it; these are only
     * strings and create no folders.
     */
    public static final String IMAGE_PATH                   = ROOT_PATH + "images/";
    public static final String filenameForTerms             = "terms.html";
    /**
     * These names carry no directory; each equals the last segment of its download URL, for
     * example downloadURLForPrivacy ends in filenameForPrivacy.
     */
    public static final String filenameForPrivacy           = "privacy.html";
    public static final String filenameForPrizeDrawWebviewContent = "prize_draw.html";

    // fonts (asset paths)
    public static final String Application_Font_Name        = "fonts/DejaVuSans.ttf";
    /**
     * The regular and bold faces are separate asset files, so both must be present.
     */
    public static final String Application_Font_Name_Bold   = "fonts/DejaVuSans-Bold.ttf";

    /**
     * A fixed string, not read from the package manifest, so it does not follow the build's
     * version.
     */
    public static final String Application_Version          = "1.0";

    // ------------------------------------------------------------------------------------------
    // social, api security (placeholders for the local stand-ins)
    // ------------------------------------------------------------------------------------------
    public static final String FACEBOOK_APPID               = "100000000000000";
    public static final String TWITTER_CONSUMER_KEY         = "local-consumer-key";
    public static final String TWITTER_CONSUMER_SECRET      = "local-consumer-secret";
    public static final String TWITTER_CALLBACK_URL         = "oauth://rehau-twitter";
    /**
     * Name of the OAuth 1.0a verifier parameter carried on a callback URL that begins with
     * TWITTER_CALLBACK_URL.
     */
    public static final String URL_TWITTER_OAUTH_VERIFIER   = "oauth_verifier";
    public static final String securityKey                  = "local-api-key";
    public static final String securityUser                 = "local-api-user";

    /**
     * The share codes 1 and 2 must stay distinct, or the two networks could not be told apart.
     */
    public static final int SHARE_FACEBOOK                  = 1;
    public static final int SHARE_TWITTER                   = 2;
    /**
     * Points per share are kept as one constant per network, both 10, so either can change alone.
     */
    public static final int FACEBOOK_POINTS                 = 10;
    public static final int TWITTER_POINTS                  = 10;

    // ------------------------------------------------------------------------------------------
    // settings
    // ------------------------------------------------------------------------------------------
    public static final int passwordMinLength               = 6;
    public static final int newsItemsPerPage                = 10;
    /**
     * channelIdAll and targetAllValue are both 1, while channelIdMobile is 2.
     */
    public static final int channelIdAll                    = 1;
    public static final int channelIdMobile                 = 2;
    public static final int targetAllValue                  = 1;
    /**
     * appDisplayDistance picks kilometres (0). Because it is a compile-time constant, switching to
     * DISTANCE_MILES needs every class that reads it rebuilt.
     */
    public static final int DISTANCE_KILOMETRES             = 0;
    public static final int DISTANCE_MILES                  = 1;
    public static final int appDisplayDistance              = DISTANCE_KILOMETRES;
    public static final String clientID                     = "7";
    /**
     * SimpleDateFormat pattern: the quoted T is a literal separator. The pattern has no zone or
     * milliseconds field, so text is read in the formatter's time zone, which defaults to the
     * device's.
     */
    public static final String regDateFormat                = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Same text as regKeyPrincipalDefaultPassword but a separate field, so a change to one does
     * not reach the other.
     */
    public static final String newUserPassword              = "changeme1";

    // what's hot categories (categoryValue column)
    public static final String productType                  = "categoryValue=";
    /**
     * productType is the query prefix "categoryValue="; joined with one of these it gives, for
     * example, "categoryValue=News".
     */
    public static final String productTypeOffers            = "Offers";
    public static final String productTypeNews              = "News";
    public static final String productTypeEvents            = "Events";
    public static final String productTypeRewards           = "Rewards";
    /**
     * Each ...Value field is the same string as its name constant, so both compare equal.
     */
    public static final String productTypeOffersValue       = productTypeOffers;
    public static final String productTypeNewsValue         = productTypeNews;
    public static final String productTypeEventsValue       = productTypeEvents;
    public static final String productTypeRewardsValue      = productTypeRewards;

    // member / company relationship status
    public static final String relationshipActive           = "active";
    /**
     * The status words are lower case, and String.equals is case-sensitive, so "Active" would not
     * match relationshipActive.
     */
    public static final String relationshipPending          = "pending";
    public static final String relationshipInvited          = "invited";
    public static final String relationshipRejected         = "rejected";
    public static final String relationshipDisassociated    = "disassociated";
    /**
     * Association aliases: active maps to "active", inactive to "disassociated" and reject to
     * "rejected"; pending and invited have no alias here.
     */
    public static final String userMemberCompanyAssociationStatusActiveValue   = relationshipActive;
    public static final String userMemberCompanyAssociationStatusInactiveValue = relationshipDisassociated;
    public static final String userMemberCompanyAssociationStatusRejectValue   = relationshipRejected;

    // ------------------------------------------------------------------------------------------
    // shared preferences
    // ------------------------------------------------------------------------------------------
    public static final String USER_PREFS                   = "UserPrefs";
    /**
     * Preference names are saved on the device, so renaming any of these strings leaves values
     * saved under the old name unread.
     */
    public static final String SCAN_QRCODE                  = "ScanQRCode";
    public static final String USER_All_OFFERS_RESPONSE     = "AllOffersResponse";

    /**
     * Same "qrCode" text as dataJSONQRCode and dataJSONPrizesQrCode, though this one names a
     * preference and those name JSON fields.
     */
    public static final String SCAN_QRCODE_KEY              = "qrCode";
    /**
     * The used-flag key differs from SCAN_QRCODE_KEY only by its suffix.
     */
    public static final String SCAN_QRCODE_USED_KEY         = "qrCodeUsed";

    public static final String userID                       = "userID";
    /**
     * The key text is "entityInstanceId", the same as regKeyInstanceID, although the field is
     * named userInstanceID.
     */
    public static final String userInstanceID               = "entityInstanceId";
    public static final String userType                     = "userType";
    public static final String userPassword                 = "userPassword";
    public static final String userEmail                    = "userEmail";
    public static final String userEmailId                  = "userEmailId";
    public static final String userMobileNumber             = "userMobileNumber";
    public static final String userMobileNumberId           = "userMobileNumberId";
    public static final String userFirstName                = "userFirstName";
    public static final String userLastName                 = "userLastName";
    public static final String userBirthday                 = "userBirthday";
    public static final String userCultureID                = "userCultureID";
    public static final String userCultureCode              = "userCultureCode";
    public static final String userCommsOptIn               = "userCommsOptIn";
    public static final String userMemberCard               = "userMemberCard";
    public static final String userMemberStatus             = "userMemberStatus";
    public static final String userMemberStatusShort        = "userMemberStatusShort";
    public static final String userPlumbingLicenseNumber    = "userPlumbingLicenseNumber";
    public static final String userRainMemberNumber         = "userRainMemberNumber";
    public static final String userElectricityLicenceNumber = "userElectricityLicenceNumber";
    public static final String userProfileImagePath         = "userProfileImagePath";
    public static final String userCompanyID                = "userCompanyID";
    public static final String userCompanyName              = "userCompanyName";
    public static final String companyABNNumber             = "companyABNNumber";
    public static final String userPrizeDrawDate            = "userPrizeDrawDate";
    public static final String userPrizeDrawEntries         = "userPrizeDrawEntries";
    public static final String userBalanceAward             = "userBalanceAward";
    public static final String userBalanceStatus            = "userBalanceStatus";
    public static final String userTierID                   = "userTierID";
    public static final String userTierName                 = "userTierName";
    public static final String userNextTierID               = "userNextTierID";
    public static final String userNextTierName             = "userNextTierName";
    public static final String userTierStartDate            = "userTierStartDate";
    public static final String userTierEndDate              = "userTierEndDate";
    public static final String userTierMinThresh            = "userTierMinThresh";
    public static final String userTierMaxThresh            = "userTierMaxThresh";
    public static final String userFacebookLoggedIn         = "userFacebookLoggedIn";
    public static final String userTwitterLoggedIn          = "userTwitterLoggedIn";
    /**
     * The Twitter token and secret are saved under separate keys; OAuth 1.0a signing needs both
     * together.
     */
    public static final String userTwitterOauthToken        = "userTwitterOauthToken";
    public static final String userTwitterOauthSecret       = "userTwitterOauthSecret";
    public static final String userShareTwitter             = "userShareTwitter";
    public static final String userWhereOption              = "userWhereOption";
    public static final String userSelectedIndex            = "userSelectedIndex";
    public static final String userPageNumber               = "userPageNumber";
    public static final String userLastRefreshDateAndTime   = "userLastRefreshDateAndTime";

    // ------------------------------------------------------------------------------------------
    // json - responses
    // ------------------------------------------------------------------------------------------
    public static final String dataJSONUserID               = "id";
    /**
     * dataJSONUserID, dataJSONID, dataJSONNewsId and dataJSONPrizesId all hold "id", so any of
     * them finds the same field.
     */
    public static final String dataJSONID                   = "id";
    public static final String dataJSONUserItems            = "items";
    public static final String dataJSONDefinition           = "entityDefinitionName";
    public static final String dataJSONValues               = "values";
    public static final String dataJSONStatus               = "status";
    /**
     * Same key text as dataJSONcultureCode; only the field name differs.
     */
    public static final String dataJSONStatusCultureCode    = "cultureCode";
    public static final String dataJSONContext              = "context";

    // member (sign in)
    public static final String dataJSONemailAddress         = "emailAddress";
    /**
     * "emails" and "mobiles" are plural keys; dataJSONMemberMobile holds "mobiles" despite its
     * singular name.
     */
    public static final String dataJSONEmails               = "emails";
    /**
     * dataJSONEmailsValue and dataJSONMemberMobileProfile are both "value", as is regKeyValue.
     */
    public static final String dataJSONEmailsValue          = "value";
    public static final String dataJSONMemberMobile         = "mobiles";
    public static final String dataJSONMemberMobileProfile  = "value";
    public static final String dataJSONMemberCard           = "memberCard";
    public static final String dataJSONMemberCardNumber     = "memberCardNumber";
    public static final String dataJSONcultureID            = "cultureId";
    public static final String dataJSONcultureCode          = "cultureCode";
    public static final String dataJSONfirstName            = "firstName";
    public static final String dataJSONlastName             = "lastName";
    public static final String dataJSONbirthday             = "birthday";
    /**
     * Opt-in and opt-out are two separate keys, not one flag and its negation.
     */
    public static final String dataJSONcommsOptIn           = "communicationOptIn";
    public static final String dataJSONRehauCommunicationOptOut = "communicationOptOut";
    public static final String dataJSONMemberStatus         = "memberStatus";
    public static final String dataJSONMemberStatusValue    = "memberStatusValue";
    public static final String dataJSONMemberStatusShort    = "memberStatusShortCode";
    public static final String dataJSONPlumbingLicenseNumber = "plumbingLicenseNumber";
    public static final String dataJSONRainMemberNumber     = "rainMemberNumber";
    public static final String dataJSONElectricityLicenceNumber = "electricityLicenceNumber";
    /**
     * Same "member" text as regKeyMemberDefintion and dataJSONResponseMember.
     */
    public static final String dataJSONMemberDefintion      = "member";

    // balance and tier
    public static final String dataJSONbalanceAward         = "awardBalance";
    public static final String dataJSONbalanceStatus        = "statusBalance";
    public static final String dataJSONtierID               = "tierId";
    public static final String dataJSONtierName             = "tierName";
    public static final String dataJSONnextTierID           = "nextTierId";
    public static final String dataJSONnextTierName         = "nextTierName";
    public static final String dataJSONtierStart            = "tierStartDate";
    public static final String dataJSONtierEnd              = "tierEndDate";
    public static final String dataJSONminThreshold         = "minThreshold";
    public static final String dataJSONmaxThreshold         = "maxThreshold";

    // member companies / company members
    public static final String dataJSONCompanyID            = "companyId";
    /**
     * The key text is "companyName" though the field is named dataJSONName;
     * dataJSONPrizesCompanyName holds the same text.
     */
    public static final String dataJSONName                 = "companyName";
    public static final String dataJSONAssociationStatus    = "associationStatus";
    public static final String dataJSONAssociationType      = "associationType";
    public static final String dataJSONPrincipalFirstName   = "principalFirstName";
    public static final String dataJSONPrincipalLastName    = "principalLastName";
    public static final String dataJSONPrincipalMobile      = "principalMobile";
    /**
     * "memberId" also appears as dataJSONPrizesMemberId.
     */
    public static final String dataJSONMemberId             = "memberId";
    public static final String dataJSONMemberStatusId       = "memberStatusId";
    /**
     * Same "status" text as dataJSONStatus, regKeyCompanyStatus and dataJSONResponseStatusLower.
     */
    public static final String dataJSONMemberCompanyStatus  = "status";
    /**
     * These two hold values, "OK" and "0", not keys.
     */
    public static final String dataJSONMemberCompanyOk      = "OK";
    public static final String dataJSONMemberCompany0       = "0";
    public static final String dataJSONMemberCompanyPrincipal = "principal";
    /**
     * Alias of relationshipInvited, so this invite status is the text "invited".
     */
    public static final String dataJSONInviteStatusInvited  = relationshipInvited;
    public static final String regKeyTotalCount             = "totalCount";

    // save response (two key casings)
    public static final String dataJSONResponseStatusUpper              = "Status";
    /**
     * JSON key lookup is case-sensitive, so each Upper and Lower pair is two different keys; a
     * response that uses one casing has no value under the other.
     */
    public static final String dataJSONResponseStatusLower              = "status";
    public static final String dataJSONResponseDefinitionNameUpper      = "EntityDefinitionName";
    public static final String dataJSONResponseDefinitionNameLower      = "entityDefinitionName";
    public static final String dataJSONResponseValidationErrorUpper     = "ValidationError";
    public static final String dataJSONResponseValidationErrorLower     = "validationError";
    public static final String dataJSONResponseErrorsUpper              = "Errors";
    public static final String dataJSONResponseErrorsLower              = "errors";
    public static final String dataJSONResponseInstanceIDUpper          = "InstanceId";
    /**
     * Instance id in either casing; regKeyInstanceID's "entityInstanceId" is a different key.
     */
    public static final String dataJSONResponseInstanceIDLower          = "instanceId";
    public static final String dataJSONResponseMessageUpper             = "Message";
    public static final String dataJSONResponseMessageLower             = "message";
    public static final String dataJSONResponseMember                   = "member";

    // invites
    public static final String dataJSONInviteFromMemberID               = "inviteFromMemberId";
    /**
     * The From and To sets mirror each other field for field, except that only the From side has
     * an email key.
     */
    public static final String dataJSONInviteFromFirstName              = "inviteFromFirstName";
    public static final String dataJSONInviteFromLastName               = "inviteFromLastName";
    public static final String dataJSONInviteFromEmail                  = "inviteFromEmail";
    public static final String dataJSONInviteFromMobile                 = "inviteFromMobile";
    public static final String dataJSONInviteFromCompanyId              = "inviteFromCompanyId";
    public static final String dataJSONInviteFromCompanyName            = "inviteFromCompanyName";
    public static final String dataJSONInviteFromAssociationStatus      = "inviteFromAssociationStatus";
    public static final String dataJSONInviteFromAssociationType        = "inviteFromAssociationType";
    public static final String dataJSONInviteFromMemberStatusId         = "inviteFromMemberStatusId";
    public static final String dataJSONInviteFromMemberStatusShortCode  = "inviteFromMemberStatusShortCode";
    public static final String dataJSONInviteFromMemberStatusValue      = "inviteFromMemberStatusValue";
    public static final String dataJSONInviteToMemberId                 = "inviteToMemberId";
    public static final String dataJSONInviteToFirstName                = "inviteToFirstName";
    public static final String dataJSONInviteToLastName                 = "inviteToLastName";
    public static final String dataJSONInviteToMobile                   = "inviteToMobile";
    public static final String dataJSONInviteToCompanyId                = "inviteToCompanyId";
    public static final String dataJSONInviteToCompanyName              = "inviteToCompanyName";
    public static final String dataJSONInviteToAssociationStatus        = "inviteToAssociationStatus";
    public static final String dataJSONInviteToAssociationType          = "inviteToAssociationType";
    public static final String dataJSONInviteToMemberStatusId           = "inviteToMemberStatusId";
    public static final String dataJSONInviteToMemberStatusShortCode    = "inviteToMemberStatusShortCode";
    public static final String dataJSONInviteToMemberStatusValue        = "inviteToMemberStatusValue";

    // news feed
    public static final String dataJSONNewsId               = "id";
    public static final String dataJSONNewsTitle            = "title";
    public static final String dataJSONNewsSmallImageUrl    = "smallImageUrl";
    public static final String dataJSONNewsLargeImageUrl    = "largeImageUrl";
    public static final String dataJSONNewsPublishedDate    = "publishedDate";
    public static final String dataJSONNewsEffectiveDate    = "effectiveDate";
    public static final String dataJSONNewsDescription      = "description";
    public static final String dataJSONNewsCategoryId       = "categoryId";
    public static final String dataJSONNewsCategoryValue    = "categoryValue";
    public static final String dataJSONNewsChannelId        = "channelId";
    public static final String dataJSONNewsChannelValue     = "channelValue";
    public static final String dataJSONNewsWeighting        = "weighting";
    public static final String dataJSONNewsTargetId         = "targetId";
    public static final String dataJSONNewsTargetValue      = "targetValue";
    public static final String dataJSONNewsTermsAndConditions = "termsAndConditions";
    /**
     * An int value, 0, unlike the String keys around it.
     */
    public static final int dataJSONNewsUsedValue           = 0;

    // prizes
    public static final String dataJSONPrizesId                         = "id";
    /**
     * Same "companyId" text as dataJSONCompanyID.
     */
    public static final String dataJSONPrizesCompanyID                  = "companyId";
    public static final String dataJSONPrizesCompanyName                = "companyName";
    public static final String dataJSONPrizesClaimInstructions          = "claimInstructions";
    public static final String dataJSONPrizesLatitude                   = "latitude";
    public static final String dataJSONPrizesLongitude                  = "longitude";
    public static final String dataJSONPrizesPartnerLinkURL             = "partnerLinkUrl";
    public static final String dataJSONPrizesRedemptionCode             = "redemptionCode";
    public static final String dataJSONPrizesTermsAndConditions         = "termsAndConditions";
    /**
     * dataJSONPrizesImageUrlForEmail below holds this same "imageUrl" text.
     */
    public static final String dataJSONPrizesImageUrl                   = "imageUrl";
    public static final String dataJSONPrizesMobileImageUrl             = "mobileImageUrl";
    public static final String dataJSONPrizesItemDefinitionType         = "itemDefinitionType";
    public static final String dataJSONPrizesMemberId                   = "memberId";
    /**
     * Key text is "mobile", the same as regKeyMobile.
     */
    public static final String dataJSONPrizesMobileValue                = "mobile";
    public static final String dataJSONPrizesPrizeDescription           = "prizeDescription";
    public static final String dataJSONPrizesPrizeExpiryDate            = "prizeExpiryDate";
    public static final String dataJSONPrizesPrizeName                  = "prizeName";
    public static final String dataJSONPrizesPurchaseRegistrationDate   = "purchaseRegistrationDate";
    public static final String dataJSONPrizesPurchaseDescription        = "purchaseRegistrationDescription";
    public static final String dataJSONPrizesPurchaseRegistrationId     = "purchaseRegistrationId";
    public static final String dataJSONPrizesPurchaseRegistrationStatus = "purchaseRegistrationStatus";
    public static final String dataJSONPrizesQrCode                     = "qrCode";
    public static final String dataJSONPrizesScratchCardExpiryDate      = "scratchCardExpiryDate";
    public static final String dataJSONPrizesScratchCardId              = "scratchCardId";
    public static final String dataJSONPrizesScratchCardStatus          = "scratchCardStatus";
    public static final String dataJSONPrizesShippingChannel            = "shippingChannel";
    public static final String dataJSONPrizesRedeemByDate               = "redeemByDate";
    /**
     * "orderId" is the id that getPrizeCommonURL takes between Order/ and the redeem suffix.
     */
    public static final String dataJSONPrizesOrderId                    = "orderId";
    public static final String dataJSONPrizesEmailAddress               = "emailAddress";
    public static final String dataJSONPrizesImageUrlForEmail           = "imageUrl";
    public static final String dataJSONPrizesLinks                      = "links";
    public static final String dataJSONItemDefinition                   = "orderItem";
    public static final String dataJSONOrderAddress                     = "orderAddress";
    /**
     * Unlike its neighbours, this holds a value, the text "Australia", not a key.
     */
    public static final String dataJSONAddressValue                     = "Australia";

    // purchase registration (QR code)
    public static final String dataJSONQRCode               = "qrCode";
    public static final String dataJSONStartDate            = "startDate";
    /**
     * These latitude and longitude keys repeat the prize keys' text.
     */
    public static final String dataJSONQRLatitude           = "latitude";
    public static final String dataJSONQRLongitude          = "longitude";

    // ------------------------------------------------------------------------------------------
    // json - requests (registration and saves)
    // ------------------------------------------------------------------------------------------
    public static final String regKeyIntent                 = "intent";
    public static final String regKeyRegistration           = "Registration";
    /**
     * Same "entityDefinitionName" text as dataJSONDefinition and
     * dataJSONResponseDefinitionNameLower.
     */
    public static final String regKeyDefinition             = "entityDefinitionName";
    public static final String regKeyDefinitionID           = "entityDefinitionId";
    /**
     * The definition id, id and instance id values are all the int 0.
     */
    public static final int regKeyDefinitionIDValue         = 0;
    public static final String regKeyId                     = "id";
    public static final int regKeyIdValue                   = 0;
    public static final String regKeyInstanceID             = "entityInstanceId";
    public static final int regKeyInstanceIDValue           = 0;
    public static final String regKeyInstanceName           = "instanceName";
    public static final String regKeyValues                 = "values";
    /**
     * "value" is singular here, while regKeyValues is "values"; one letter apart, they are easy to
     * swap.
     */
    public static final String regKeyValue                  = "value";
    public static final String regKeyRelationships          = "relationships";
    public static final String regKeyRelated                = "relatedInstances";
    public static final String regKeyCardinality            = "cardinality";
    public static final String regKeyType                   = "type";
    public static final String regKeyName                   = "name";

    public static final String regKeyCompany                = "company";
    /**
     * The key text is just "name", the same as regKeyName.
     */
    public static final String regKeyCompanyName            = "name";
    public static final String regKeyCompanyABN             = "australianBusinessNumber";
    public static final String regKeyCompanyStatus          = "status";
    /**
     * Same int as regKeyMemberStatusValue, while regKeyMemberStatusPending is one less; mixing
     * them up compiles without any error.
     */
    public static final int regKeyCompanyStatusValue        = 4407;
    /**
     * A String status, relationshipPending, unlike the int just above.
     */
    public static final String regRegKeyCompanyStatusPlumberValue = relationshipPending;
    public static final String regKeyPlumber                = "plumber";
    /**
     * "principal" key, the same text as dataJSONMemberCompanyPrincipal.
     */
    public static final String regKeyPrincipal              = "principal";

    public static final String regKeyMemberDefintion        = "member";
    public static final String regKeyMember0                = "member0";
    public static final String regKeyMember1                = "member1";
    /**
     * regKeyClientId and regKeyMemberClientId are both "client_ID" in that mixed case; keys are
     * case-sensitive, so "client_id" would not match.
     */
    public static final String regKeyClientId               = "client_ID";
    public static final String regKeyMemberClientId         = "client_ID";
    public static final String regKeyMemberFirstName        = "firstName";
    public static final String regKeyMemberLastName         = "lastName";
    public static final String regKeyMemberPassword         = "password";
    public static final String regKeyPrincipalDefaultPassword = "changeme1";
    public static final String regKeyMemberRegDate          = "registrationDate";
    /**
     * "createddate" is all lower case, unlike registrationDate above.
     */
    public static final String regKeyMemberCreatedDate      = "createddate";
    public static final String regKeyMemberSourceCode       = "sourceCode";
    /**
     * regKeyMemberSourceCodeValue and regJSONSourceCodeMemberValue hold the same int as separate
     * fields, so editing one leaves the other unchanged.
     */
    public static final int regKeyMemberSourceCodeValue     = 4414;
    public static final int regJSONSourceCodeMemberValue    = 4414;
    public static final String regKeyMemberStatus           = "memberStatus";
    public static final int regKeyMemberStatusValue         = 4407;
    public static final int regKeyMemberStatusPending       = 4406;
    public static final String regKeyPlumbingLicenseNumber  = "plumbingLicenseNumber";

    public static final String regKeyMemberExtended         = "memberExtended";
    public static final String regKeyExtendedNameLanguage   = "name_language_id";
    /**
     * Every memberExtended value here is a String, "0" or "1", not an int.
     */
    public static final String regKeyExtendedNameLanguageValue = "0";
    public static final String regKeyExtendedNameFormat     = "name_format_id";
    public static final String regKeyExtendedNameFormatValue = "0";
    public static final String regKeyExtendedEnrolSourceId  = "enrolment_source_id";
    public static final String regKeyExtendedEnrolSourceIdValue = "0";
    /**
     * Holds a value, "1", not a key, unlike regKeyExtendedEnrolSourceId; the plain value above is
     * "0".
     */
    public static final String regKeyExtendedPrincipalEnrolSourceId = "1";
    public static final String regKeyExtendedCreatedBy      = "created_by";
    /**
     * The created_by value "1" is a String, the same text as regKeyExtendedPrincipalEnrolSourceId.
     */
    public static final String regKeyCreatedByValue         = "1";

    // email and mobile instances
    public static final String regKeyEmail                  = "email";
    public static final String regKeyMobile                 = "mobile";
    /**
     * The type codes are Strings while regKeyMobileCountryCodeValue is an int; JSON writes a
     * String quoted and an int bare.
     */
    public static final String regKeyEmailTypeValue         = "4410";
    public static final String regKeyMobileTypeValue        = "4408";
    public static final String regKeyMobileCountryCode      = "countryCode";
    public static final int regKeyMobileCountryCodeValue    = 3659;
    public static final String regKeyCustomerId             = "customer_ID";
    /**
     * customer_ID uses the same mixed-case ID ending as client_ID.
     */
    public static final String regKeyCustomerIdValue        = "0";
    public static final String regKeyValidFlag              = "valid_flag";
    public static final String regKeyPrimary                = "is_primary";
    public static final String regKeyAllow                  = "is_allow";
    /**
     * The mobile and email flag keys are aliases of the three shared keys, so both records use
     * valid_flag, is_primary and is_allow, each with the text "1".
     */
    public static final String regKeyMobileValid            = regKeyValidFlag;
    public static final String regKeyMobileValidValue       = "1";
    public static final String regKeyMobilePrimary          = regKeyPrimary;
    public static final String regKeyMobilePrimaryValue     = "1";
    public static final String regKeyMobileAllowed          = regKeyAllow;
    public static final String regKeyMobileAllowedValue     = "1";
    public static final String regKeyEmailValid             = regKeyValidFlag;
    public static final String regKeyEmailValidValue        = "1";
    public static final String regKeyEmailPrimary           = regKeyPrimary;
    public static final String regKeyEmailPrimaryValue      = "1";
    public static final String regKeyEmailAllowed           = regKeyAllow;
    public static final String regKeyEmailAllowedValue      = "1";

    // orders, scratch cards, purchases
    public static final String regKeyOrderEmail             = "orderEmail";
    /**
     * Lower-case "scratchcard", the same as the path segment in getScratchcardURL.
     */
    public static final String regKeyScratchCardValue       = "scratchcard";
    public static final String regKeyPurchaseRegistration   = "purchaseRegistration";
    public static final String regKeyAddressCountry         = "country";
    public static final String regKeyAddressState           = "state";
    public static final String regKeyAddressCity            = "city";
    /**
     * "postCode" is camel case; key lookup is exact, so "postcode" would miss.
     */
    public static final String regKeyAddressPostCode        = "postCode";
    public static final String regKeyAddressLine1           = "addressLine1";
    public static final String regKeyAddressLine2           = "addressLine2";
    public static final String regKeyAddressLine3           = "addressLine3";
    public static final String regKeyAddressCompany         = "addressCompany";
    public static final String regKeyContactPhone           = "contactPhone";

    // ------------------------------------------------------------------------------------------
    // analytics
    // ------------------------------------------------------------------------------------------
    public static final String screenNameKey                = "&cd";
    /**
     * Screen names are plain display text with spaces; each must stay unique for screens to be
     * told apart.
     */
    public static final String splashScreen                 = "Splash Screen";
    public static final String landingScreen                = "Landing Screen";
    public static final String loginScreen                  = "Login Screen";
    public static final String registrationScreen           = "Registration Screen";
    public static final String forgotPasswordScreen         = "Forgot Password Screen";
    public static final String termsAndPrivacyScreen        = "Terms And Privacy Screen";
    public static final String mainScreen                   = "Main Screen";
    public static final String ProductDetailScreen          = "Product Detail Screen";
    public static final String ProductDetailMapScreen       = "Product Detail Map Screen";
    public static final String scanQRCodeScreen             = "Scan QR Code Screen";
    public static final String scanQRCodeSuccessScreen      = "Scan QR Code Success Screen";
    public static final String enterQRCodeManuallyScreen    = "Enter QR Code Manually Screen";
    public static final String scanValidatedScreen          = "Scan Validated Screen";
    public static final String myPrizesScreen               = "My Prizes Screen";
    public static final String myPrizesDetailScreen         = "My Prizes Detail Screen";
    public static final String luckyDrawScreen              = "Lucky Draw Screen";
    public static final String memberProfileScreen          = "Member Profile Screen";
    public static final String changePasswordScreen         = "Change Password Screen";
    public static final String addCompanyScreen             = "Add Company Screen";
    /**
     * The text ("Companies I Scan For") differs from the field name, so search by the string, not
     * the identifier, when matching reports.
     */
    public static final String companyIScanForScreen        = "Companies I Scan For Screen";
    public static final String companyDetailScreen          = "Company Detail Screen";
    public static final String pendingCompanyScreen         = "Pending Companies Screen";
    public static final String pendingCompanyDetailScreen   = "Pending Company Detail Screen";
    public static final String invitePlumberScreen          = "Invite Plumber Screen";
    public static final String plumberScannerForMeScreen    = "Plumbers Scanning For Me Screen";
    public static final String pendingPlumberScreen         = "Pending Plumbers Screen";
    public static final String pendingPlumberDetailScreen   = "Pending Plumber Detail Screen";
    public static final String contactUsScreen              = "Contact Us Screen";

}
