/*
 * TZXNetwork: HTTP client and the two readers of the title database's replies (see TZXNetwork.h).
 */
#include "TZXNetwork.h"

#include <arpa/inet.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <sys/socket.h>
#include <unistd.h>

#include <chrono>
#include <cstdlib>
#include <cstring>
#include <map>

namespace
{

typedef std::chrono::steady_clock Clock;

int remainingMs(Clock::time_point deadline)
{
    long long nMs = std::chrono::duration_cast<std::chrono::milliseconds>(deadline - Clock::now()).count();

    return nMs > 0 ? (int)nMs : 0;
}

std::string baseUrl()
{
    const char *szBase = getenv("TZX_DATABASE_URL");
    std::string szRes = szBase ? szBase : "";

    while (!szRes.empty() && szRes.back() == '/')
    {
        szRes.pop_back();
    }
    return szRes;
}

std::string urlEncode(const std::string &szText)
{
    static const char *szHex = "0123456789ABCDEF";
    std::string szRes;

    for (unsigned char c : szText)
    {
        if (isalnum(c) || c == '-' || c == '_' || c == '.' || c == '~')
        {
            szRes += (char)c;
        }
        else
        {
            szRes += '%';
            szRes += szHex[c >> 4];
            szRes += szHex[c & 15];
        }
    }
    return szRes;
}

// Connects within the deadline; -1 on failure
int connectTo(const std::string &szHost, const std::string &szPort, Clock::time_point deadline)
{
    struct addrinfo hints;
    struct addrinfo *pResult = nullptr;
    int nSocket = -1;

    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(szHost.c_str(), szPort.c_str(), &hints, &pResult) != 0)
    {
        return -1;
    }
    for (struct addrinfo *pAddr = pResult; pAddr != nullptr && nSocket < 0; pAddr = pAddr->ai_next)
    {
        nSocket = socket(pAddr->ai_family, pAddr->ai_socktype, pAddr->ai_protocol);
        if (nSocket < 0)
        {
            continue;
        }
        fcntl(nSocket, F_SETFL, fcntl(nSocket, F_GETFL) | O_NONBLOCK);
        if (connect(nSocket, pAddr->ai_addr, pAddr->ai_addrlen) != 0)
        {
            struct pollfd pfd = { nSocket, POLLOUT, 0 };
            int nError = 0;
            socklen_t nLen = sizeof(nError);

            if (errno != EINPROGRESS || poll(&pfd, 1, remainingMs(deadline)) <= 0 ||
                getsockopt(nSocket, SOL_SOCKET, SO_ERROR, &nError, &nLen) != 0 || nError != 0)
            {
                close(nSocket);
                nSocket = -1;
            }
        }
    }
    freeaddrinfo(pResult);
    return nSocket;
}

// Text between the tags, tags dropped, entities decoded and spaces trimmed
std::string htmlText(const std::string &szHtml)
{
    static const std::map<std::string, std::string> entities = {
        { "amp", "&" }, { "lt", "<" }, { "gt", ">" }, { "quot", "\"" }, { "#39", "'" }, { "nbsp", " " }
    };
    std::string szRes;

    for (size_t nPos = 0; nPos < szHtml.size(); nPos++)
    {
        if (szHtml[nPos] == '<')
        {
            size_t nEnd = szHtml.find('>', nPos);

            if (nEnd == std::string::npos)
            {
                break;
            }
            nPos = nEnd;
        }
        else if (szHtml[nPos] == '&')
        {
            size_t nEnd = szHtml.find(';', nPos);
            auto it = nEnd == std::string::npos ? entities.end() : entities.find(szHtml.substr(nPos + 1, nEnd - nPos - 1));

            if (it != entities.end())
            {
                szRes += it->second;
                nPos = nEnd;
            }
            else
            {
                szRes += '&';
            }
        }
        else
        {
            szRes += szHtml[nPos];
        }
    }
    size_t nFirst = szRes.find_first_not_of(" \t\r\n");
    size_t nLast = szRes.find_last_not_of(" \t\r\n");

    return nFirst == std::string::npos ? "" : szRes.substr(nFirst, nLast - nFirst + 1);
}

// Value of the first attribute szName="..." in szHtml, decoded
std::string htmlAttribute(const std::string &szHtml, const std::string &szName)
{
    size_t nPos = szHtml.find(szName + "=\"");

    if (nPos == std::string::npos)
    {
        return "";
    }
    nPos += szName.size() + 2;
    return htmlText(szHtml.substr(nPos, szHtml.find('"', nPos) - nPos));
}

// The inner HTML of each <tag ...>...</tag> in szHtml
std::vector<std::string> htmlElements(const std::string &szHtml, const std::string &szTag)
{
    std::vector<std::string> elements;
    size_t nPos = 0;

    while ((nPos = szHtml.find("<" + szTag, nPos)) != std::string::npos)
    {
        size_t nStart = szHtml.find('>', nPos);
        size_t nEnd = szHtml.find("</" + szTag + ">", nStart);

        if (nStart == std::string::npos || nEnd == std::string::npos)
        {
            break;
        }
        elements.push_back(szHtml.substr(nStart + 1, nEnd - nStart - 1));
        nPos = nEnd;
    }
    return elements;
}

// The rows of the table whose class is szClass
std::vector<std::string> htmlTableRows(const std::string &szHtml, const std::string &szClass)
{
    size_t nPos = szHtml.find("<table class=\"" + szClass + "\"");

    if (nPos == std::string::npos)
    {
        return std::vector<std::string>();
    }
    return htmlElements(szHtml.substr(nPos, szHtml.find("</table>", nPos) - nPos), "tr");
}

// Blank-line separated blocks of key=value lines
std::vector<std::map<std::string, std::string>> apiBlocks(const std::string &szText)
{
    std::vector<std::map<std::string, std::string>> blocks(1);
    size_t nPos = 0;

    while (nPos <= szText.size())
    {
        size_t nEnd = szText.find('\n', nPos);
        std::string szLine = szText.substr(nPos, nEnd == std::string::npos ? std::string::npos : nEnd - nPos);
        size_t nEqual = szLine.find('=');

        if (!szLine.empty() && szLine.back() == '\r')
        {
            szLine.pop_back();
        }
        if (szLine.empty())
        {
            if (!blocks.back().empty())
            {
                blocks.emplace_back();
            }
        }
        else if (nEqual != std::string::npos)
        {
            blocks.back()[szLine.substr(0, nEqual)] = szLine.substr(nEqual + 1);
        }
        if (nEnd == std::string::npos)
        {
            break;
        }
        nPos = nEnd + 1;
    }
    if (blocks.back().empty())
    {
        blocks.pop_back();
    }
    return blocks;
}

std::string value(const std::map<std::string, std::string> &block, const std::string &szKey)
{
    auto it = block.find(szKey);

    return it == block.end() ? "" : it->second;
}

bool fetchText(const std::string &szPath, int nTimeoutSec, std::string &szText)
{
    std::vector<char> body;

    if (!httpGet(szPath, nTimeoutSec, body))
    {
        return false;
    }
    szText.assign(body.begin(), body.end());
    return true;
}

} // namespace

bool httpGet(const std::string &szUrl, int nTimeoutSec, std::vector<char> &body)
{
    Clock::time_point deadline = Clock::now() + std::chrono::seconds(nTimeoutSec > 0 ? nTimeoutSec : 1);
    std::string szFull = szUrl.compare(0, 7, "http://") == 0 ? szUrl : baseUrl() + szUrl;

    if (szFull.compare(0, 7, "http://") != 0)
    {
        return false;
    }
    size_t nSlash = szFull.find('/', 7);
    std::string szHostPort = szFull.substr(7, nSlash == std::string::npos ? std::string::npos : nSlash - 7);
    std::string szPath = nSlash == std::string::npos ? "/" : szFull.substr(nSlash);
    size_t nColon = szHostPort.rfind(':');
    std::string szHost = nColon == std::string::npos ? szHostPort : szHostPort.substr(0, nColon);
    std::string szPort = nColon == std::string::npos ? "80" : szHostPort.substr(nColon + 1);
    int nSocket = connectTo(szHost, szPort, deadline);

    if (nSocket < 0)
    {
        return false;
    }
    std::string szRequest = "GET " + szPath + " HTTP/1.0\r\nHost: " + szHostPort + "\r\nConnection: close\r\n\r\n";
    std::string szReply;
    bool isDone = send(nSocket, szRequest.data(), szRequest.size(), MSG_NOSIGNAL) == (ssize_t)szRequest.size();

    while (isDone)
    {
        struct pollfd pfd = { nSocket, POLLIN, 0 };
        char buffer[16384];
        ssize_t nRead;

        if (poll(&pfd, 1, remainingMs(deadline)) <= 0)
        {
            isDone = false;
            break;
        }
        nRead = recv(nSocket, buffer, sizeof(buffer), 0);
        if (nRead < 0)
        {
            isDone = (errno == EAGAIN || errno == EINTR);
            continue;
        }
        if (nRead == 0)
        {
            break;
        }
        szReply.append(buffer, nRead);
    }
    close(nSocket);

    size_t nHeaderEnd = szReply.find("\r\n\r\n");

    // Status line "HTTP/1.x 200 ..."
    if (!isDone || nHeaderEnd == std::string::npos || szReply.size() < 12 || szReply.compare(9, 3, "200") != 0)
    {
        return false;
    }
    body.assign(szReply.begin() + nHeaderEnd + 4, szReply.end());
    return true;
}

static bool parseTitlesApi(const std::string &szText, TZXTitleInfos &infos)
{
    std::vector<std::map<std::string, std::string>> blocks = apiBlocks(szText);

    if (blocks.empty() || value(blocks[0], "returned").empty())
    {
        return false;
    }
    infos.nReturned = atoi(value(blocks[0], "returned").c_str());
    infos.nResults = atoi(value(blocks[0], "results").c_str());
    infos.nPages = atoi(value(blocks[0], "pages").c_str());
    for (size_t nIndex = 1; nIndex < blocks.size(); nIndex++)
    {
        TZXTitleInfo title;

        title.szID = value(blocks[nIndex], "id");
        title.szName = value(blocks[nIndex], "name");
        title.szYear = value(blocks[nIndex], "year");
        title.szPublisher = value(blocks[nIndex], "publisher");
        title.szType = value(blocks[nIndex], "type");
        title.szRating = value(blocks[nIndex], "rating");
        title.szLanguage = value(blocks[nIndex], "language");
        title.szPictureURL = value(blocks[nIndex], "picture");
        title.szInlayURL = value(blocks[nIndex], "inlay");
        infos.titles.push_back(title);
    }
    return true;
}

static bool parseTitlesHtml(const std::string &szText, TZXTitleInfos &infos)
{
    std::vector<std::string> counts = htmlElements(szText, "span");

    if (szText.find("<table class=\"results\"") == std::string::npos)
    {
        return false;
    }
    // <p class="counts">Returned <span>n</span> of <span>n</span>, pages <span>n</span></p>
    infos.nReturned = counts.size() > 0 ? atoi(htmlText(counts[0]).c_str()) : 0;
    infos.nResults = counts.size() > 1 ? atoi(htmlText(counts[1]).c_str()) : 0;
    infos.nPages = counts.size() > 2 ? atoi(htmlText(counts[2]).c_str()) : 0;
    for (const std::string &szRow : htmlTableRows(szText, "results"))
    {
        std::vector<std::string> cells = htmlElements(szRow, "td");
        TZXTitleInfo title;

        // Columns: picture, name (linked to the title page), year, publisher, type, rating, language
        if (cells.size() < 7)
        {
            continue;
        }
        std::string szHref = htmlAttribute(cells[1], "href");
        size_t nID = szHref.find("id=");

        title.szPictureURL = htmlAttribute(cells[0], "src");
        title.szInlayURL = htmlAttribute(cells[0], "data-inlay");
        title.szID = nID == std::string::npos ? "" : szHref.substr(nID + 3, szHref.find('&', nID) - nID - 3);
        title.szName = htmlText(cells[1]);
        title.szYear = htmlText(cells[2]);
        title.szPublisher = htmlText(cells[3]);
        title.szType = htmlText(cells[4]);
        title.szRating = htmlText(cells[5]);
        title.szLanguage = htmlText(cells[6]);
        infos.titles.push_back(title);
    }
    return true;
}

static bool parseTitleDataApi(const std::string &szText, TZXTitleData &data)
{
    std::vector<std::map<std::string, std::string>> blocks = apiBlocks(szText);

    if (blocks.empty() || blocks[0].find("author") == blocks[0].end())
    {
        return false;
    }
    data.szAuthor = value(blocks[0], "author");
    data.szAvailability = value(blocks[0], "availability");
    data.szMachineType = value(blocks[0], "machine");
    for (size_t nIndex = 1; nIndex < blocks.size(); nIndex++)
    {
        TZXTitleDownload download;

        download.szYear = value(blocks[nIndex], "year");
        download.szProtectionScheme = value(blocks[nIndex], "protection");
        download.szOrigin = value(blocks[nIndex], "origin");
        download.szType = value(blocks[nIndex], "type");
        download.szSize = value(blocks[nIndex], "size");
        download.szLink = value(blocks[nIndex], "link");
        data.downloads.push_back(download);
    }
    return true;
}

static bool parseTitleDataHtml(const std::string &szText, TZXTitleData &data)
{
    std::vector<std::string> infoRows = htmlTableRows(szText, "info");

    if (infoRows.empty())
    {
        return false;
    }
    // Rows of <th>label</th><td>value</td>
    for (const std::string &szRow : infoRows)
    {
        std::vector<std::string> labels = htmlElements(szRow, "th");
        std::vector<std::string> cells = htmlElements(szRow, "td");
        std::string szLabel = labels.empty() ? "" : htmlText(labels[0]);
        std::string szValue = cells.empty() ? "" : htmlText(cells[0]);

        if (szLabel == "Author")
        {
            data.szAuthor = szValue;
        }
        else if (szLabel == "Availability")
        {
            data.szAvailability = szValue;
        }
        else if (szLabel == "Machine type")
        {
            data.szMachineType = szValue;
        }
    }
    // Columns: file (linked), size, year, origin, type, protection
    for (const std::string &szRow : htmlTableRows(szText, "downloads"))
    {
        std::vector<std::string> cells = htmlElements(szRow, "td");
        TZXTitleDownload download;

        if (cells.size() < 6)
        {
            continue;
        }
        download.szLink = htmlAttribute(cells[0], "href");
        download.szSize = htmlText(cells[1]);
        download.szYear = htmlText(cells[2]);
        download.szOrigin = htmlText(cells[3]);
        download.szType = htmlText(cells[4]);
        download.szProtectionScheme = htmlText(cells[5]);
        data.downloads.push_back(download);
    }
    return true;
}

bool searchTitles(const std::string &szTitle, int nTimeoutSec, bool isApi, TZXTitleInfos &infos)
{
    std::string szText;

    if (!fetchText((isApi ? "/api/search?title=" : "/search?title=") + urlEncode(szTitle), nTimeoutSec, szText) ||
        !(isApi ? parseTitlesApi(szText, infos) : parseTitlesHtml(szText, infos)))
    {
        return false;
    }
    for (TZXTitleInfo &title : infos.titles)
    {
        if (!title.szPictureURL.empty())
        {
            httpGet(title.szPictureURL, nTimeoutSec, title.imageByte);
        }
    }
    return true;
}

bool fetchTitleData(const std::string &szName, const std::string &szID, int nTimeoutSec, bool isApi,
    TZXTitleData &data)
{
    std::string szText;
    std::string szQuery = "?id=" + urlEncode(szID) + "&name=" + urlEncode(szName);

    if (!fetchText((isApi ? "/api/title" : "/title") + szQuery, nTimeoutSec, szText))
    {
        return false;
    }
    return isApi ? parseTitleDataApi(szText, data) : parseTitleDataHtml(szText, data);
}
