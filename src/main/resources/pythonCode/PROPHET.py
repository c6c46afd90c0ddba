# Additive trend + seasonality forecast of a time series in the manner of Prophet: a linear trend
# plus Fourier terms of the seasonal period (7 days for daily data, 12 months for monthly data,
# used once two periods are present), fitted by ridge least squares. main(data) takes the JSON
# text [{"time", "value"}] (times yyyy-MM-dd, yyyy-MM or yyyy, ascending) and returns
# {"predictions": [{"time", "value", "lower_bound", "upper_bound"}]} with 95% bounds that widen
# with the horizon.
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


def _design(t, period, order):
    columns = [np.ones(len(t)), t]
    if period:
        for k in range(1, order + 1):
            columns.append(np.sin(2 * math.pi * k * t / period))
            columns.append(np.cos(2 * math.pi * k * t / period))
    return np.column_stack(columns)


def main(data):
    rows = json.loads(data) if isinstance(data, str) else data
    rows = [r for r in rows if r.get("value") is not None and r.get("time") is not None]
    y = np.array([float(r["value"]) for r in rows])
    n = len(y)
    granularity = _granularity(rows[-1]["time"])
    steps = _steps(n, granularity)
    period = {"DAY": 7, "MONTH": 12}.get(granularity)
    if period and n < 2 * period:
        period = None
    order = 3 if period == 7 else 4

    t = np.arange(n, dtype=float)
    x = _design(t, period, order)
    ridge = 1e-6 * np.eye(x.shape[1])
    coef = np.linalg.solve(x.T.dot(x) + ridge, x.T.dot(y))
    residuals = y - x.dot(coef)
    sigma = float(np.sqrt(np.sum(residuals ** 2) / max(1, n - x.shape[1])))

    future = np.arange(n, n + steps, dtype=float)
    forecast = _design(future, period, order).dot(coef)
    predictions = []
    for h, (time, value) in enumerate(zip(_next_times(str(rows[-1]["time"]), granularity, steps), forecast)):
        half = 1.96 * sigma * math.sqrt(1 + (h + 1) / n)
        predictions.append({"time": time, "value": round(float(value), 4),
                            "lower_bound": round(float(value - half), 4),
                            "upper_bound": round(float(value + half), 4)})
    return {"predictions": predictions}
