/*
 * TZXConvert: TZX reading and pulse rendering (see TZXConvert.h). Every pulse flips the output
 * level after its length in T-states of the Spectrum's 3.5 MHz clock; a pause is silence at the
 * low level.
 */
#include "TZXConvert.h"

#include <cstdint>
#include <cstring>
#include <fstream>
#include <iterator>
#include <vector>

namespace
{

const int K_TZX_SAMPLE_RATE = 44100;
const long long K_TZX_CPU_CLOCK = 3500000;
const uint8_t K_TZX_LEVEL_LOW = 0x40;
const uint8_t K_TZX_LEVEL_HIGH = 0xC0;

class WaveWriter
{
public:
    std::vector<uint8_t> m_Samples;

    // Holds the current level for nTStates, then flips it
    void pulse(long long nTStates)
    {
        hold(nTStates);
        m_isHigh = !m_isHigh;
    }

    // nMs of silence; the level is low afterwards
    void pause(long long nMs)
    {
        if (nMs > 0)
        {
            m_isHigh = false;
            hold(nMs * (K_TZX_CPU_CLOCK / 1000));
        }
    }

private:
    long long m_nTStates = 0;
    bool m_isHigh = false;

    // Samples end where the running T-state count falls, so rounding never adds up
    void hold(long long nTStates)
    {
        m_nTStates += nTStates;
        size_t nEnd = (size_t)(m_nTStates * K_TZX_SAMPLE_RATE / K_TZX_CPU_CLOCK);

        m_Samples.resize(nEnd > m_Samples.size() ? nEnd : m_Samples.size(), m_isHigh ? K_TZX_LEVEL_HIGH : K_TZX_LEVEL_LOW);
    }
};

class TapeReader
{
public:
    TapeReader(const std::vector<uint8_t> &tape) : m_Tape(tape) {}

    bool has(size_t nCount) const { return m_nPos + nCount <= m_Tape.size(); }
    bool atEnd() const { return m_nPos >= m_Tape.size(); }
    size_t position() const { return m_nPos; }
    void skip(size_t nCount) { m_nPos += nCount; }
    unsigned byte() { return m_Tape[m_nPos++]; }
    unsigned word() { unsigned nLow = byte(); return nLow | (byte() << 8); }
    unsigned triple() { unsigned nLow = word(); return nLow | (byte() << 16); }
    uint8_t at(size_t nPos) const { return m_Tape[nPos]; }

private:
    const std::vector<uint8_t> &m_Tape;
    size_t m_nPos = 0;
};

// nLength bytes of data from the reader, most significant bit first, the last byte's nLastBits only
void renderData(TapeReader &reader, WaveWriter &wave, size_t nLength, unsigned nZero, unsigned nOne, unsigned nLastBits)
{
    for (size_t nIndex = 0; nIndex < nLength; nIndex++)
    {
        unsigned nByte = reader.byte();
        unsigned nBits = (nIndex + 1 == nLength) ? nLastBits : 8;

        for (unsigned nBit = 0; nBit < nBits; nBit++)
        {
            unsigned nPulse = (nByte & (0x80 >> nBit)) ? nOne : nZero;

            wave.pulse(nPulse);
            wave.pulse(nPulse);
        }
    }
}

// A speed data block (0x10 with the standard timings, or 0x11): pilot tone, two sync pulses, the
// data, then the pause
void renderSpeedData(TapeReader &reader, WaveWriter &wave, unsigned nPilot, unsigned nPilots, unsigned nSync1,
    unsigned nSync2, unsigned nZero, unsigned nOne, unsigned nLastBits, size_t nLength, unsigned nPause)
{
    for (unsigned nIndex = 0; nIndex < nPilots; nIndex++)
    {
        wave.pulse(nPilot);
    }
    wave.pulse(nSync1);
    wave.pulse(nSync2);
    renderData(reader, wave, nLength, nZero, nOne, nLastBits);
    wave.pause(nPause);
}

bool renderTape(const std::vector<uint8_t> &tape, WaveWriter &wave)
{
    TapeReader reader(tape);

    if (tape.size() < 10 || memcmp(tape.data(), "ZXTape!\x1A", 8) != 0)
    {
        return false;
    }
    reader.skip(10);
    while (!reader.atEnd())
    {
        unsigned nBlock = reader.byte();

        switch (nBlock)
        {
            case 0x10:
            {
                if (!reader.has(4))
                {
                    return false;
                }
                unsigned nPause = reader.word();
                unsigned nLength = reader.word();

                if (!reader.has(nLength))
                {
                    return false;
                }
                unsigned nPilots = (nLength > 0 && reader.at(reader.position()) < 128) ? 8063 : 3223;

                renderSpeedData(reader, wave, 2168, nPilots, 667, 735, 855, 1710, 8, nLength, nPause);
                break;
            }
            case 0x11:
            {
                if (!reader.has(18))
                {
                    return false;
                }
                unsigned nPilot = reader.word();
                unsigned nSync1 = reader.word();
                unsigned nSync2 = reader.word();
                unsigned nZero = reader.word();
                unsigned nOne = reader.word();
                unsigned nPilots = reader.word();
                unsigned nLastBits = reader.byte();
                unsigned nPause = reader.word();
                unsigned nLength = reader.triple();

                if (!reader.has(nLength))
                {
                    return false;
                }
                renderSpeedData(reader, wave, nPilot, nPilots, nSync1, nSync2, nZero, nOne, nLastBits, nLength, nPause);
                break;
            }
            case 0x12:
            {
                if (!reader.has(4))
                {
                    return false;
                }
                unsigned nPulse = reader.word();
                unsigned nCount = reader.word();

                for (unsigned nIndex = 0; nIndex < nCount; nIndex++)
                {
                    wave.pulse(nPulse);
                }
                break;
            }
            case 0x13:
            {
                if (!reader.has(1))
                {
                    return false;
                }
                unsigned nCount = reader.byte();

                if (!reader.has(2 * nCount))
                {
                    return false;
                }
                for (unsigned nIndex = 0; nIndex < nCount; nIndex++)
                {
                    wave.pulse(reader.word());
                }
                break;
            }
            case 0x14:
            {
                if (!reader.has(10))
                {
                    return false;
                }
                unsigned nZero = reader.word();
                unsigned nOne = reader.word();
                unsigned nLastBits = reader.byte();
                unsigned nPause = reader.word();
                unsigned nLength = reader.triple();

                if (!reader.has(nLength))
                {
                    return false;
                }
                renderData(reader, wave, nLength, nZero, nOne, nLastBits);
                wave.pause(nPause);
                break;
            }
            case 0x20:
            {
                if (!reader.has(2))
                {
                    return false;
                }
                wave.pause(reader.word());
                break;
            }
            case 0x21:
            case 0x30:
            {
                if (!reader.has(1))
                {
                    return false;
                }
                reader.skip(reader.byte());
                break;
            }
            case 0x22:
            {
                break;
            }
            case 0x32:
            {
                if (!reader.has(2))
                {
                    return false;
                }
                reader.skip(reader.word());
                break;
            }
            default:
            {
                return false;
            }
        }
        if (reader.position() > tape.size())
        {
            return false;
        }
    }
    return true;
}

void putLE(std::vector<uint8_t> &out, uint32_t nValue, int nBytes)
{
    for (int nIndex = 0; nIndex < nBytes; nIndex++)
    {
        out.push_back((uint8_t)(nValue >> (8 * nIndex)));
    }
}

} // namespace

bool convertTZXToWav(const std::string &szInputFile, const std::string &szOutputFile)
{
    std::ifstream input(szInputFile, std::ios::binary);
    std::vector<uint8_t> tape((std::istreambuf_iterator<char>(input)), std::istreambuf_iterator<char>());
    WaveWriter wave;

    if (!input.good() && !input.eof())
    {
        return false;
    }
    if (!renderTape(tape, wave))
    {
        return false;
    }
    std::vector<uint8_t> header;
    uint32_t nDataSize = (uint32_t)wave.m_Samples.size();

    header.insert(header.end(), { 'R', 'I', 'F', 'F' });
    putLE(header, 36 + nDataSize, 4);
    header.insert(header.end(), { 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ' });
    putLE(header, 16, 4);
    putLE(header, 1, 2);                  // PCM
    putLE(header, 1, 2);                  // mono
    putLE(header, K_TZX_SAMPLE_RATE, 4);
    putLE(header, K_TZX_SAMPLE_RATE, 4);  // bytes per second
    putLE(header, 1, 2);                  // block align
    putLE(header, 8, 2);                  // bits per sample
    header.insert(header.end(), { 'd', 'a', 't', 'a' });
    putLE(header, nDataSize, 4);

    std::ofstream output(szOutputFile, std::ios::binary | std::ios::trunc);

    output.write((const char *)header.data(), header.size());
    output.write((const char *)wave.m_Samples.data(), wave.m_Samples.size());
    output.close();
    return output.good();
}
