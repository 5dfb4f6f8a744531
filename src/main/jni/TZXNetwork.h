/*
 * TZXNetwork: the title database client of JNITZXWRAPPER. It fetches over plain HTTP from the base
 * address named by the TZX_DATABASE_URL environment variable, and reads the database's replies in
 * both forms: the API's plain text, or the HTML pages through the built-in parser.
 */
#ifndef TZX_NETWORK_H
#define TZX_NETWORK_H

#include <string>
#include <vector>

struct TZXTitleInfo
{
    std::string szInlayURL;
    std::string szLanguage;
    std::string szName;
    std::string szPublisher;
    std::string szID;
    std::string szPictureURL;
    std::string szRating;
    std::string szType;
    std::string szYear;
    std::vector<char> imageByte;
};

struct TZXTitleInfos
{
    int nReturned = 0;
    int nResults = 0;
    int nPages = 0;
    std::vector<TZXTitleInfo> titles;
};

struct TZXTitleDownload
{
    std::string szYear;
    std::string szProtectionScheme;
    std::string szOrigin;
    std::string szType;
    std::string szSize;
    std::string szLink;
};

struct TZXTitleData
{
    std::string szAuthor;
    std::string szAvailability;
    std::string szMachineType;
    std::vector<TZXTitleDownload> downloads;
};

// GET szUrl (absolute, or a path below the base address); true with the body on HTTP 200 within
// nTimeoutSec seconds
bool httpGet(const std::string &szUrl, int nTimeoutSec, std::vector<char> &body);

// The title search and one title's data, from the API or the HTML pages
bool searchTitles(const std::string &szTitle, int nTimeoutSec, bool isApi, TZXTitleInfos &infos);
bool fetchTitleData(const std::string &szName, const std::string &szID, int nTimeoutSec, bool isApi,
    TZXTitleData &data);

#endif
