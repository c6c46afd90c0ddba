# ARIMA(1,1,0) forecast of a time series: the first differences are fitted as AR(1) with a
# constant by least squares, forecast step by step and summed back. main(data) takes the JSON text
# [{"time", "value"}] (times yyyy-MM-dd, yyyy-MM or yyyy, ascending) and returns
# {"predictions": [{"time", "value", "lower_bound", "upper_bound"}]} with 95% bounds.
import json
import math
from datetime import date, timedelta

import numpy as np


def _granularity(sample):
    parts = str(sample).split("-")
    if len(parts) == 3:
        return "DAY"
    if len(parts) == 2:
        return "MONTH"
    return "YEAR"


def _next_times(last, granularity, steps):
    times = []
    if granularity == "DAY":
        y, m, d = (int(p) for p in last.split("-"))
        current = date(y, m, d)
        for i in range(1, steps + 1):
            times.append((current + timedelta(days=i)).strftime("%Y-%m-%d"))
    elif granularity == "MONTH":
        y, m = (int(p) for p in last.split("-"))
        for i in range(1, steps + 1):
            total = y * 12 + (m - 1) + i
            times.append("%04d-%02d" % (total // 12, total % 12 + 1))
    else:
        y = int(float(last))
        for i in range(1, steps + 1):
            times.append(str(y + i))
    return times


def _steps(count, granularity):
    cap = {"DAY": 90, "MONTH": 12, "YEAR": 3}.get(granularity, 90)
    return max(1, min(count // 3, cap))


def main(data):
    rows = json.loads(data) if isinstance(data, str) else data
    rows = [r for r in rows if r.get("value") is not None and r.get("time") is not None]
    y = np.array([float(r["value"]) for r in rows])
    granularity = _granularity(rows[-1]["time"])
    steps = _steps(len(y), granularity)

    diff = np.diff(y)
    phi, const = 0.0, float(diff.mean()) if len(diff) else 0.0
    if len(diff) >= 3:
        x = np.column_stack([np.ones(len(diff) - 1), diff[:-1]])
        coef, _, _, _ = np.linalg.lstsq(x, diff[1:], rcond=None)
        const, phi = float(coef[0]), float(np.clip(coef[1], -0.99, 0.99))
        residuals = diff[1:] - x.dot(coef)
    else:
        residuals = diff - const
    sigma = float(np.sqrt(np.mean(residuals ** 2))) if len(residuals) else 0.0

    predictions = []
    level, last_diff, psi_sum, variance = y[-1], (diff[-1] if len(diff) else 0.0), 0.0, 0.0
    for h, time in enumerate(_next_times(str(rows[-1]["time"]), granularity, steps)):
        last_diff = const + phi * last_diff
        level = level + last_diff
        psi_sum += phi ** h
        variance += psi_sum ** 2
        half = 1.96 * sigma * math.sqrt(variance)
        predictions.append({"time": time, "value": round(float(level), 4),
                            "lower_bound": round(float(level - half), 4),
                            "upper_bound": round(float(level + half), 4)})
    return {"predictions": predictions}
